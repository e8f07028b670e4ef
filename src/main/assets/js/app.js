/*
 * 高铁旅行的 H5 页面：index.html#/<route> 的小路由、共用小工具和各页面。
 * 页面经 OGBridge.invoke 调用原生命令（CommonPlugin 与各界面自己的插件），原生经 callHandler 调用页面 handler；
 * 12306 经 XHR（带 Cookie，会话由 CookieManagerUtil 同步）访问 HuoCheApplication.URL 的地址，
 * 车次列表经 TrainListActivity 的 httpGet 命令。
 */
(function () {
    var K = 'https://kyfw.12306.cn/otn/';
    var JIFEN = 'https://service.portal.example/index.php/Home/GetAppInfo/GetUserJifen'; // URL.getIntegral
    var SEATS = ['SWZ', 'TZ', 'ZY', 'ZE', 'GR', 'RW', 'YW', 'RZ', 'YZ', 'WZ'], LETTERS = '9PMO64321W',
        SEAT_NAMES = ['商务座', '特等座', '一等座', '二等座', '高级软卧', '软卧', '硬卧', '软座', '硬座', '无座'];
    var TYPES = {1: '成人', 2: '儿童', 3: '学生', 4: '残疾军人'},
        FARES = {2: 0.5, 3: 0.75},
        IDS = {1: '二代身份证', C: '港澳居民来往内地通行证', G: '台湾居民来往大陆通行证', B: '护照'};
    var NET = '网络可能存在问题，请您重试一下！';
    var app = document.getElementById('app'), P = {}, A = {}; // P: 页面；A: 当前页面按钮的动作（data-a）

    // ---- 与原生 ----
    function call(cmd, params, cb) {
        OGBridge.invoke(cmd, params === undefined ? null : params, cb);
    }
    function parse(s) {
        if (s === null || s === undefined || s === '') return null;
        try { return JSON.parse(s); } catch (e) { return s; }
    }
    function get(cmd, params, cb) {
        call(cmd, params, function (d) { cb(parse(d)); });
    }
    function pref(key, cb) {
        get('getSharePrefence', key, cb);
    }
    function setPref(o, cb) {
        call('setSharePrefence', o, cb);
    }
    function toast(m) {
        call('toast', {message: String(m)});
    }
    function handler(name, f) {
        OGBridge.registerHandler(name, f);
    }
    /** 页面就绪：关掉原生的加载框（msg 有值时同时提示它）。等页面 load 之后，免得进度回调再打开它。 */
    function ready(msg) {
        function f() {
            setTimeout(function () { call('dissmissDialog', msg ? {status: false, msg: msg} : {status: true}); }, 100);
        }
        if (document.readyState === 'complete') f(); else addEventListener('load', f);
    }

    // ---- 网络 ----
    function enc(p) {
        var a = [];
        for (var k in p || {}) a.push(encodeURIComponent(k) + '=' + encodeURIComponent(p[k] === null || p[k] === undefined ? '' : p[k]));
        return a.join('&');
    }
    function xhr(method, url, params, cb, cred) {
        var x = new XMLHttpRequest(), q = enc(params);
        if (method === 'GET' && q) url += (url.indexOf('?') < 0 ? '?' : '&') + q;
        x.open(method, url);
        x.withCredentials = !!cred;
        if (method === 'POST') x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
        x.onload = function () {
            var j = parse(x.responseText);
            cb(j && typeof j === 'object' ? j : null);
        };
        x.onerror = function () { cb(null); };
        x.send(method === 'POST' ? q : null);
    }
    function msg(j) {
        return j ? (j.messages && j.messages[0]) || '请求失败' : NET;
    }
    /** 12306：cb(data) 成功；cb(null, 原因) 失败（status 为 false 时是 messages[0]） */
    function rail(path, params, cb, method) {
        xhr(method || 'POST', K + path, params, function (j) {
            if (j && j.status) cb(j.data || {}); else cb(null, msg(j));
        }, true);
    }
    /** 应用自己的服务器：带 getScrectToken 的 token/check */
    function api(url, params, cb) {
        get('getScrectToken', null, function (t) {
            params.token = t && t.token;
            params.check = t && t.check;
            xhr('GET', url, params, function (j) {
                if (j && j.status) cb(j.data || {}); else cb(null, j ? j.info || j.message || '请求失败' : NET);
            });
        });
    }
    function leftParams(date, from, to) {
        return {'leftTicketDTO.train_date': date, 'leftTicketDTO.from_station': from, 'leftTicketDTO.to_station': to, purpose_codes: 'ADULT'};
    }

    // ---- 显示 ----
    function esc(s) {
        return String(s === null || s === undefined ? '' : s).replace(/[&<>"]/g, function (c) {
            return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;'}[c];
        });
    }
    function show(html) {
        app.innerHTML = html;
    }
    function empty(text) {
        return '<p class="empty">' + esc(text) + '</p>';
    }
    function btn(a, text, i, cls) {
        return '<button class="' + (cls || '') + '" data-a="' + a + '"' + (i === null || i === undefined ? '' : ' data-i="' + i + '"') + '>' + text + '</button>';
    }
    function rows(list, f, none) {
        return list && list.length ? list.map(f).join('') : empty(none || '暂无数据');
    }
    /** 名称/值列表，空值不显示 */
    function kv(pairs) {
        return '<dl>' + pairs.filter(function (p) { return p[1] !== undefined && p[1] !== null && p[1] !== ''; }).map(function (p) {
            return '<dt>' + p[0] + '</dt><dd>' + esc(p[1]) + '</dd>';
        }).join('') + '</dl>';
    }
    /** 表单：每项 [name, 标签, 选项对象 | 'hidden' | 动作名（只读，点了执行 A[动作名]）] */
    function form(fields, v) {
        return fields.map(function (f) {
            var val = v[f[0]] === undefined || v[f[0]] === null ? '' : v[f[0]];
            if (f[2] === 'hidden') return '<input type="hidden" name="' + f[0] + '" value="' + esc(val) + '">';
            var input = typeof f[2] === 'object' ? '<select name="' + f[0] + '">' + Object.keys(f[2]).map(function (k) {
                return '<option value="' + k + '"' + (String(val) === k ? ' selected' : '') + '>' + f[2][k] + '</option>';
            }).join('') + '</select>' : '<input name="' + f[0] + '" value="' + esc(val) + '"' + (f[2] ? ' readonly data-a="' + f[2] + '" placeholder="请选择"' : '') + '>';
            return '<label><span>' + f[1] + '</span>' + input + '</label>';
        }).join('');
    }
    function readForm() {
        var o = {}, els = app.querySelectorAll('[name]');
        for (var i = 0; i < els.length; i++) o[els[i].name] = els[i].value.trim();
        return o;
    }
    function setField(name, value) {
        var el = app.querySelector('[name="' + name + '"]');
        if (el) el.value = value || '';
    }
    function pad(n) {
        return (n < 10 ? '0' : '') + n;
    }
    function week(date) {
        var p = String(date).split('-');
        return p.length < 3 ? '' : '周' + '日一二三四五六'.charAt(new Date(+p[0], p[1] - 1, +p[2]).getDay());
    }
    function duration(lishi) {
        var p = String(lishi || '').split(':');
        return p.length < 2 ? '' : (+p[0] ? +p[0] + '小时' : '') + +p[1] + '分';
    }
    function mask(id) {
        return String(id || '').replace(/^(.{4}).*(.{4})$/, '$1********$2');
    }

    document.addEventListener('click', function (e) {
        for (var t = e.target; t && t.getAttribute; t = t.parentNode) {
            var a = t.getAttribute('data-a');
            if (a && A[a]) return A[a](t.getAttribute('data-i'), t);
        }
    });
    document.addEventListener('change', function (e) {
        if (A.change) A.change(e.target);
    });

    // ---- 车次与席别 ----
    /** 一行余票数据（TicketInfo 的字段）里的席别：代码、12306 字母、名称、余票、票价（yp_info） */
    function seats(t) {
        var out = [], yp = t.yp_info || '', price = {};
        for (var i = 0; i + 10 <= yp.length; i += 10) price[yp.charAt(i)] = +yp.substr(i + 1, 5) / 10;
        SEATS.forEach(function (c, k) {
            var n = t[c.toLowerCase() + '_num'], l = LETTERS.charAt(k);
            if (n && n !== '--') out.push({code: c, letter: l, name: SEAT_NAMES[k], num: n, price: price[l]});
        });
        return out;
    }
    function left(n) {
        return n === '有' ? '有票' : n === '无' ? '无票' : n + '张';
    }
    function trainHead(t) {
        return '<div class="train"><b>' + esc(t.station_train_code) + '</b><span class="t">' + esc(t.start_time) + '<small>'
            + esc(t.from_station_name) + '</small></span><span class="d">' + duration(t.lishi) + '</span><span class="t">'
            + esc(t.arrive_time) + '<small>' + esc(t.to_station_name) + '</small></span></div>';
    }
    /** 车次详情页的车次：为 searchInfo 的日期重新查询交给本页的那一行（没有时按 searchInfo 的 train_no） */
    function theTrain(cb) {
        get('getSeatDetailData', null, function (d) {
            pref('searchInfo', function (s) {
                s = s && typeof s === 'object' ? s : {};
                var code = d ? d.station_train_code : s.train_no;
                rail('leftTicket/query', leftParams(s.TrainDate, d ? d.from_station_telecode : s.DepartureCity,
                    d ? d.to_station_telecode : s.DestinationCity), function (data, err) {
                    var t = (data && data.datas || []).filter(function (r) { return r.station_train_code === code; })[0];
                    cb(t, s, d, t ? null : err || code + ' 次列车当日没有余票信息');
                }, 'GET');
            });
        });
    }

    P.trainList = function () {
        pref('searchInfo', function (s) {
            if (!s || !s.DepartureCity) {
                show(empty('没有查询条件'));
                return ready('没有查询条件');
            }
            var url = K + 'leftTicket/query?' + enc(leftParams(s.TrainDate, s.DepartureCity, s.DestinationCity));
            get('httpGet', url, function (r) {
                var j = r && r.code == 200 ? parse(r.result) : null, ok = j && j.status,
                    list = (ok && j.data && j.data.datas || []).filter(function (t) {
                        return (s.DepartureMatch !== 'true' || t.from_station_telecode === s.DepartureCity)
                            && (s.DestinationMatch !== 'true' || t.to_station_telecode === s.DestinationCity);
                    });
                A.open = function (i) { call('intentToSeatDetail', list[i]); };
                A.plane = function () {
                    call('intentToPlaneList', {from: s.DepartureCity_Plane, to: s.DestinationCity_Plane, date: s.TrainDate});
                };
                show('<p class="sub">' + esc(s.DepartureCityName) + ' → ' + esc(s.DestinationCityName) + '　' + esc(s.TrainDate) + ' '
                    + week(s.TrainDate) + '　共 ' + list.length + ' 趟</p>' + rows(list, function (t, i) {
                        return '<div class="card" data-a="open" data-i="' + i + '">' + trainHead(t) + '<span class="seats">'
                            + seats(t).map(function (c) { return c.name + ' ' + left(c.num); }).join('　') + '</span></div>';
                    }, ok ? (j.data && j.data.message) || '没有找到符合条件的车次' : msg(j))
                    + (s.DepartureCity_Plane ? btn('plane', '看看机票 ›', null, 'link') : ''));
                ready(ok ? null : msg(j));
            });
        });
    };

    P.trainTime = function () {
        function load() {
            theTrain(function (t, s, d, err) {
                if (!t) {
                    show(empty(err));
                    return ready(err);
                }
                A.stops = function () {
                    rail('czxx/queryByTrainNo', {train_no: t.train_no, from_station_telecode: t.from_station_telecode,
                        to_station_telecode: t.to_station_telecode, depart_date: s.TrainDate}, function (data, e) {
                        if (data) call('showTrainTime', {code: t.station_train_code, stops: data.data || []}); else toast(e);
                    }, 'GET');
                };
                show('<div class="card">' + trainHead(t) + '<p class="sub">' + esc(s.TrainDate) + ' ' + week(s.TrainDate) + '　'
                    + esc(t.train_class_name || '') + btn('stops', '经停站 ›', null, 'link') + '</p></div>');
                ready();
            });
        }
        handler('dateChanged', load);
        load();
    };

    P.seatList = function () {
        theTrain(function (t, s, d, err) {
            call('finishRefresh');
            if (!t) return show(empty(err));
            var list = seats(t);
            A.book = function (i) {
                get('checkUser', null, function (u) {
                    call('intentToTicketDetail', {flag: !!(u && u.isLogin), date: s.TrainDate, train: t, seat: list[i]});
                });
            };
            A.grab = function () {
                s.train_no = t.station_train_code;
                setPref({searchInfo: s}, function () { call('intentToQiangpiao'); });
            };
            show(rows(list, function (c, i) {
                var can = t.canWebBuy === 'Y' && c.num !== '无' && c.num !== '0';
                return '<div class="row"><b>' + c.name + '</b><span class="price">¥' + (c.price || '--') + '</span><span>' + left(c.num)
                    + '</span>' + (can ? btn('book', '预订', i) : d ? btn('grab', '抢票', i, 'warn') : btn('', '无票', i, 'gray')) + '</div>';
            }, '该车次没有可售席别'));
        });
    };

    P.timeLine = function () {
        show(empty('正在加载经停站…'));
        handler('setTrainTime', function (data) {
            var o = parse(data) || {};
            show('<h3>' + esc(o.code) + ' 经停站</h3><table><tr><th>站名</th><th>到达</th><th>出发</th><th>停留</th></tr>'
                + (o.stops || []).map(function (p) {
                    return '<tr' + (p.isEnabled ? '' : ' class="off"') + '><td>' + esc(p.station_name) + '</td><td>' + esc(p.arrive_time)
                        + '</td><td>' + esc(p.start_time) + '</td><td>' + esc(p.stopover_time) + '</td></tr>';
                }).join('') + '</table>');
        });
    };

    // ---- 下单 ----
    /** 向 12306 下单（autoSubmitOrderRequest → getQueueCountAsync → confirmSingleForQueueAsys → queryOrderWaitTime → resultOrderForDcQueue） */
    function placeOrder(t, c, date, ps, done) {
        var pts = ps.map(function (p) {
                return [c.letter, 0, p.passenger_type || 1, p.passenger_name, p.passenger_id_type_code || 1, p.passenger_id_no, p.mobile_no || '', 'N'].join(',');
            }).join('_'),
            olds = ps.map(function (p) {
                return [p.passenger_name, p.passenger_id_type_code || 1, p.passenger_id_no, p.passenger_type || 1].join(',') + '_';
            }).join('');
        function step(path, params, next) {
            params._json_att = '';
            rail('confirmPassenger/' + path, params, function (d, err) {
                if (!d) done(null, err); else if (d.submitStatus === false) done(null, d.errMsg || '提交订单失败'); else next(d);
            });
        }
        step('autoSubmitOrderRequest', {secretStr: t.secretStr, train_date: date, tour_flag: 'dc', purpose_codes: 'ADULT',
            query_from_station_name: t.from_station_name, query_to_station_name: t.to_station_name, cancel_flag: 2,
            bed_level_order_num: '000000000000000000000000000000', passengerTicketStr: pts, oldPassengerStr: olds}, function () {
            step('getQueueCountAsync', {train_date: date, train_no: t.train_no, stationTrainCode: t.station_train_code, seatType: c.letter,
                fromStationTelecode: t.from_station_telecode, toStationTelecode: t.to_station_telecode, leftTicket: t.yp_info,
                purpose_codes: 'ADULT'}, function () {
                step('confirmSingleForQueueAsys', {passengerTicketStr: pts, oldPassengerStr: olds, randCode: '', purpose_codes: 'ADULT',
                    key_check_isChange: '', leftTicketStr: t.yp_info, train_location: '', choose_seats: ''}, function () {
                    var n = 0;
                    (function wait() {
                        step('queryOrderWaitTime', {random: Date.now(), tourFlag: 'dc'}, function (d) {
                            if (d.orderId) {
                                step('resultOrderForDcQueue', {orderSequence_no: d.orderId}, function () { done(d.orderId); });
                            } else if (d.waitTime < -1 || ++n > 30) {
                                done(null, d.msg || '排队超时，请到未完成订单中查看');
                            } else {
                                setTimeout(wait, 1000);
                            }
                        });
                    })();
                });
            });
        });
    }

    P.trainOrder = function () {
        var o = {}, ps = [], gc = null;
        function draw() {
            var t = o.train || {}, c = o.seat || {};
            show((gc ? '<p class="sub">改签：原订单 ' + esc(gc.sequence_no) + '</p>' : '') + '<div class="card">' + trainHead(t)
                + '<p class="sub">' + esc(o.date) + ' ' + week(o.date) + '　' + esc(c.name) + ' <span class="price">¥' + esc(c.price) + '</span></p></div>'
                + '<h4>乘车人</h4>' + rows(ps, function (p, i) {
                    return '<div class="row"><b>' + esc(p.passenger_name) + '</b><span>' + (TYPES[p.passenger_type] || '成人') + '票</span><span>'
                        + mask(p.passenger_id_no) + '</span>' + (gc ? '' : btn('del', '删除', i, 'link')) + '</div>';
                }, '请添加乘车人') + (gc ? '' : btn('add', '添加乘车人', null, 'wide'))
                + '<p>合计 <b class="price">¥' + (ps.reduce(function (all, p) {
                    return all + Math.round((c.price || 0) * 100 * (FARES[p.passenger_type] || 1)); // 儿童半价，学生 75%
                }, 0) / 100).toFixed(1) + '</b></p>' + btn('submit', '提交订单', null, 'wide warn'));
        }
        handler('changePassengerData', function (data, respond) {
            var m = parse(data);
            if (m && typeof m === 'object') ps = Object.keys(m).map(function (k) { return m[k]; });
            draw();
            respond('true');
        });
        A.add = function () { call('intentToPassenger'); };
        A.del = function (i) { ps.splice(i, 1); draw(); };
        A.submit = function () {
            if (!ps.length || ps.length > 5) return toast('请选择乘车人（最多5人）');
            call('openDialog', '正在提交订单…');
            var t = o.train || {}, c = o.seat || {};
            placeOrder(t, c, o.date, ps, function (seq, err) {
                if (!seq) return ready(err);
                ready();
                call('postOrders', {sequence_no: seq, train_code: t.station_train_code, train_date: o.date, from: t.from_station_name,
                    to: t.to_station_name, seat: c.name, passengers: ps.map(function (p) { return p.passenger_name; }).join('、')});
                if (gc) setPref({gcTicket: ''}, function () { call('intentToGcLockOrder'); }); else call('intentToLockOrder');
            });
        };
        get('getTrainData', null, function (d) {
            o = d || {};
            o.date = o.date || o.Date;
            pref('gcTicket', function (g) {
                gc = g && g.sequence_no ? g : null;
                if (gc) ps = (gc.tickets || []).map(function (k) {
                    var p = k.passengerDTO || {};
                    return {passenger_name: p.passenger_name, passenger_id_type_code: p.passenger_id_type_code, passenger_id_no: p.passenger_id_no,
                        passenger_type: k.ticket_type_code, mobile_no: p.mobile_no};
                });
                draw();
                ready();
            });
        });
    };

    // ---- 订单 ----
    function orderHtml(o) {
        var k = o.tickets || [], f = (o.from_station_name_page || [])[0], to = (o.to_station_name_page || [])[0];
        return '<div class="card"><p class="sub">订单号 ' + esc(o.sequence_no) + '　' + esc(o.order_status || '') + '</p><b>' + esc(o.train_code_page)
            + '</b> ' + esc(f) + ' → ' + esc(to) + '<p class="sub">发车 ' + esc(o.start_train_date_page) + '</p>' + k.map(function (x) {
                return '<div class="row"><b>' + esc((x.passengerDTO || {}).passenger_name) + '</b><span>' + esc(x.seat_type_name) + ' '
                    + esc(x.coach_no) + '车' + esc(x.seat_name) + '</span><span class="price">¥' + esc(x.str_ticket_price_page) + '</span></div>';
            }).join('') + '<p>合计 <b class="price">¥' + esc(o.ticket_total_price_page) + '</b>'
            + (o.order_status === '待支付' && k[0] ? '<span class="sub">请在 ' + esc(k[0].pay_limit_time) + ' 前完成支付</span>' : '') + '</p>';
    }
    function summary(o) {
        return {sequence_no: o.sequence_no, train_code: o.train_code_page, train_date: o.train_date, from: (o.from_station_name_page || [])[0],
            to: (o.to_station_name_page || [])[0], start_time: o.start_train_date_page, price: o.ticket_total_price_page,
            passengers: (o.array_passser_name_page || []).join('、')};
    }
    function myOrderParams() {
        var d = new Date(), end = new Date(d.getTime() + 60 * 864e5), f = function (x) { return x.getFullYear() + '-' + pad(x.getMonth() + 1) + '-' + pad(x.getDate()); };
        return {come_from_flag: 'my_order', query_where: 'G', queryType: 1, queryStartDate: f(d), queryEndDate: f(end), pageSize: 20, pageIndex: 0, sequeue_train_name: ''};
    }
    /** 本页订单（list）的按钮动作；返回画第 i 张订单卡片的函数（more: 'd' 详情，'p' 已完成支付；gc 改签订单） */
    function orderCards(list, reload, more, gc) {
        A.pay = function (i) { call('payOrders', {sequence_no: list[i].sequence_no, isgaiqian: !!(gc || list[i].resign_from)}); };
        A.cancel = function (i, b) {
            if (!b.getAttribute('data-sure')) {
                b.setAttribute('data-sure', '1');
                b.textContent = '再点一次确认取消';
                return;
            }
            rail('queryOrder/cancelNoCompleteMyOrder', {sequence_no: list[i].sequence_no, cancel_flag: 'cancel_order', _json_att: ''}, function (d, err) {
                toast(d && d.existError === 'N' ? '订单已取消' : (d && d.errorMsg) || err);
                reload();
            });
        };
        A.open = function (i) { call('intentToOrderDetail', list[i]); };
        A.gc = function (i) { setPref({gcTicket: list[i]}, function () { call('intentToTrainGc'); }); };
        A.paid = function (i) {
            rail('queryOrder/queryMyOrder', myOrderParams(), function (d, err) {
                var o = (d && d.OrderDTODataList || []).filter(function (x) { return x.sequence_no === list[i].sequence_no; })[0];
                if (o && o.order_status === '已支付') call('intentToPayComplete', summary(o)); else toast(err || '订单尚未支付');
            });
        };
        return function (o, i) {
            return orderHtml(o) + (o.pay_flag === 'Y' ? btn('pay', '支付', i) + ' ' : '') + (o.cancel_flag === 'Y' ? btn('cancel', '取消订单', i, 'gray') + ' ' : '')
                + (o.pay_flag === 'Y' && more.indexOf('p') >= 0 ? btn('paid', '已完成支付', i, 'link') : '')
                + (o.resign_flag === 'Y' ? btn('gc', '改签', i, 'warn') + ' ' : '') + (more.indexOf('d') >= 0 ? btn('open', '详情', i, 'link') : '') + '</div>';
        };
    }
    function login(err) {
        A.login = function () { call('intentToLogin12306', {isFinished: false}); };
        return empty(err) + btn('login', '登录12306', null, 'wide');
    }
    function lock(gc) {
        rail('queryOrder/queryMyOrderNoComplete', {_json_att: ''}, function (d, err) {
            var list = d ? (d.orderDBList || []).slice(0, 1) : null;
            show(list ? (gc ? '<p class="sub">改签后的新车票，支付后原车票改签完成</p>' : '')
                + rows(list, orderCards(list, function () { lock(gc); }, 'p', gc), '没有待支付的订单') : login(err));
            ready();
        });
    }
    P.lockOrder = function () { lock(false); };
    P.gcLockOrder = function () { lock(true); };

    P.myOrders = function () {
        rail('queryOrder/queryMyOrderNoComplete', {_json_att: ''}, function (d1, err) {
            if (!d1) {
                show(login(err));
                return ready();
            }
            rail('queryOrder/queryMyOrder', myOrderParams(), function (d2, err2) {
                var open = d1.orderDBList || [], done = d2 ? d2.OrderDTODataList || [] : [], card = orderCards(open.concat(done), P.myOrders, 'd');
                show('<h4>未完成订单</h4>' + rows(open, card, '没有未完成的订单') + '<h4>已完成订单</h4>'
                    + rows(done, function (o, i) { return card(o, open.length + i); }, err2 || '没有已完成的订单'));
                ready();
            });
        });
    };

    P.orderDetail = function () {
        get('getOrderDetailData', null, function (o) {
            if (!o || !o.sequence_no) {
                show(empty('没有订单'));
                return ready();
            }
            rail('orderdetail/queryOrderDetail', {sequence_no: o.sequence_no}, function (d) {
                show(orderCards([d || o], P.orderDetail, 'p')(d || o, 0));
                ready();
            });
        });
    };

    P.trainGc = function () {
        pref('gcTicket', function (o) {
            A.orders = function () { call('intentToMyOrders'); };
            if (!o || !o.sequence_no) {
                show(empty('没有要改签的车票') + btn('orders', '我的订单', null, 'wide'));
                return ready();
            }
            A.go = function () {
                rail('queryOrder/resginTicket', {sequence_no: o.sequence_no, _json_att: ''}, function (d, err) {
                    if (!d || d.existError !== 'N') return toast((d && d.errorMsg) || err);
                    var s0 = ((o.tickets || [])[0] || {}).stationTrainDTO || {}, p = String(o.train_date).split('-');
                    pref('searchInfo', function (s) {
                        s = s && typeof s === 'object' ? s : {};
                        s.DepartureCity = s0.from_station_telecode;
                        s.DepartureCityName = s0.from_station_name;
                        s.DestinationCity = s0.to_station_telecode;
                        s.DestinationCityName = s0.to_station_name;
                        s.DepartureMatch = s.DestinationMatch = 'false';
                        s.TrainDate = o.train_date;
                        s.Week = week(o.train_date);
                        s.dataDateTime = String(new Date(+p[0], p[1] - 1, +p[2]).getTime());
                        s.train_no = o.train_code_page;
                        setPref({searchInfo: s}, function () { call('intentToTicketList', {isGc: true}); });
                    });
                });
            };
            show('<p class="sub">改签只能改乘同一区间的其他车次或日期</p>' + orderHtml(o) + '</div>' + btn('go', '选择新车次', null, 'wide warn'));
            ready();
        });
    };

    P.payComplete = function () {
        get('getPayComplete', null, function (o) {
            o = o || {};
            A.home = function () { call('popToHome'); };
            A.orders = function () { call('intentToMyOrders'); };
            show('<div class="big ok">支付完成</div>' + kv([['订单号', o.sequence_no], ['车次', o.train_code], ['日期', o.train_date],
                ['区间', o.from && o.from + ' → ' + o.to], ['发车', o.start_time], ['乘车人', o.passengers], ['金额', o.price && '¥' + o.price]])
                + btn('orders', '查看订单', null, 'wide') + btn('home', '返回首页', null, 'wide'));
            ready();
        });
    };

    // ---- 乘车人 ----
    /** mode：pick 选 12306 乘车人；plane 选机票乘客；list 管理 12306 乘车人 */
    function passengers(mode) {
        var list = [], sel = {};
        handler('getPassengerData', function (d, respond) {
            var o = {};
            for (var i in sel) if (sel[i]) o[list[i].passenger_id_no] = list[i];
            respond(o);
        });
        handler('changeaddPlanePassengerData', function (d) {
            var p = parse(d);
            if (p && p.passenger_name) {
                sel[list.length] = true;
                list.push(p);
                setPref({planePassengers: list});
                draw();
            }
        });
        function draw() {
            show(rows(list, function (p, i) {
                return '<div class="row"' + (mode === 'list' ? '' : ' data-a="pick" data-i="' + i + '"') + '><b>' + esc(p.passenger_name)
                    + '<span class="sub">' + esc(IDS[p.passenger_id_type_code] || '') + ' ' + mask(p.passenger_id_no) + '</span></b><span>'
                    + (TYPES[p.passenger_type] || '成人') + '</span>' + (mode === 'plane' ? '' : btn('edit', '修改', i, 'link'))
                    + (mode === 'list' ? '' : btn('', sel[i] ? '已选' : '选择', null, sel[i] ? 'on' : 'gray')) + '</div>';
            }, '还没有乘车人') + btn('add', '添加乘车人', null, 'wide'));
        }
        A.pick = function (i) {
            if (!sel[i] && Object.keys(sel).filter(function (k) { return sel[k]; }).length >= 5) return toast('最多选择5位乘车人');
            sel[i] = !sel[i];
            draw();
        };
        A.edit = function (i) {
            var p = i === null ? {} : list[i];
            setPref({passengerEditItem: p}, function () { call('intentToPassengerEdit', p); });
        };
        A.add = mode === 'plane' ? function () { call('intentToPlaneAddPassenger', {}); } : function () { A.edit(null); };
        function loaded(err) {
            call('stopRefreshAnimation');
            ready(err);
        }
        if (mode === 'plane') {
            return pref('planePassengers', function (l) {
                list = l instanceof Array ? l : [];
                draw();
                loaded();
            });
        }
        rail('passengers/query', {pageIndex: 1, pageSize: 100}, function (d, err) {
            if (!d) {
                show(login(err));
                return loaded();
            }
            list = d.datas || [];
            var self = list.filter(function (p) { return p.isUserSelf === 'Y'; })[0];
            if (self) setPref({passengerSelf: self});
            draw();
            loaded();
        });
    }
    P.addPassengers = function () { passengers('pick'); };
    P.planeSelectPassenger = function () { passengers('plane'); };
    P.passengerList = function () { passengers('list'); };

    var PERSON = [['passenger_name', '姓名'], ['sex_code', '性别', {M: '男', F: '女'}], ['passenger_id_type_code', '证件类型', IDS],
        ['passenger_id_no', '证件号码'], ['passenger_type', '旅客类型', TYPES], ['mobile_no', '手机号码']];
    var STUDENT = [['school_name', '学校', 'school'], ['school_code', '', 'hidden'], ['student_no', '学号'], ['school_system', '学制'],
        ['enter_year', '入学年份'], ['preference_from_station_name', '优惠区间起', 'station'], ['preference_from_station_code', '', 'hidden'],
        ['preference_to_station_name', '优惠区间止', 'station'], ['preference_to_station_code', '', 'hidden']];
    function passengerEdit(plane) {
        get('getPassengerData', null, function (p) {
            p = p && typeof p === 'object' ? p : {};
            show(form(plane ? PERSON.slice(0, 1).concat(PERSON.slice(2)) : PERSON, p)
                + (plane ? '' : '<div id="stu"><h4>学生资料</h4>' + form(STUDENT, p) + '</div>'));
            A.change = function () {
                var stu = document.getElementById('stu');
                if (stu) stu.style.display = readForm().passenger_type === '3' ? '' : 'none';
            };
            A.change();
            A.school = function () { call('intentToSchool'); };
            A.station = function () { call('intentToSelectCity2'); };
            handler('setSchool', function () {
                pref('schoolInfo', function (s) {
                    setField('school_name', s && s.chineseName);
                    setField('school_code', s && s.stationTelecode);
                });
            });
            handler('setStation', function () {
                pref('city2Info', function (c) {
                    var f = c && c.chufadi || {}, t = c && c.mudidi || {};
                    setField('preference_from_station_name', f.chineseName);
                    setField('preference_from_station_code', f.stationTelecode);
                    setField('preference_to_station_name', t.chineseName);
                    setField('preference_to_station_code', t.stationTelecode);
                });
            });
            handler('getAddPlanePassengerData', function (d, respond) { respond(readForm()); });
            handler('savePassenger', function (d, respond) {
                var f = readForm();
                if (!f.passenger_name || !f.passenger_id_no) return ready('请填写姓名和证件号码');
                if (p.passenger_id_no) {
                    f.old_passenger_name = p.passenger_name;
                    f.old_passenger_id_type_code = p.passenger_id_type_code;
                    f.old_passenger_id_no = p.passenger_id_no;
                }
                rail(p.passenger_id_no ? 'passengers/edit' : 'passengers/add', f, function (r, err) {
                    if (r && r.flag) {
                        toast('保存成功');
                        respond('true');
                    } else {
                        ready((r && r.message) || err);
                    }
                });
            });
            ready();
        });
    }
    P.passengerEdit = function () { passengerEdit(false); };
    P.planeAddPassenger = function () { passengerEdit(true); };

    P.addAddress = function () {
        pref('addressInfo', function (a) {
            show(form([['name', '收件人'], ['mobile', '手机号码'], ['area', '所在地区'], ['address', '详细地址']], a && typeof a === 'object' ? a : {}));
            handler('getAddAddress', function () {
                var f = readForm();
                if (!f.name || !/^1\d{10}$/.test(f.mobile) || !f.address) return toast('请填写收件人、正确的手机号码和详细地址');
                setPref({addressInfo: f}, function () {
                    toast('地址已保存');
                    call('finishActivity', {isFinished: true});
                });
            });
            ready();
        });
    };

    // ---- 账户与积分 ----
    /** 已登录用户的积分；没有时是 id 的（钱包：旧用户中心显示的用户，APP_DATA 的 id） */
    function points(cb, id) {
        get('checkAccount', null, function (u) {
            if (u && u.isLogin) id = u.id;
            if (!id) return cb(null, '登录高铁旅行后查看积分');
            api(JIFEN, {id: id}, function (d, err) { cb(d ? d.total_jifen : null, err); });
        });
    }
    P.jifenList = function () {
        points(function (n, err) {
            A.mall = function () { call('openIntegralMall'); };
            show('<div class="big">' + (n === null ? esc(err) : '我的积分<br><b>' + esc(n) + '</b>') + '</div><div class="text"><p>每日登录高铁旅行可得 5 积分。</p>'
                + '<p>积分可在积分商城兑换火车票代金券和旅行用品。</p></div>' + btn('mall', '积分商城', null, 'wide'));
            ready();
        });
    };
    P.qianbao = function () {
        pref('id', function (id) {
            points(function (n, err) {
                A.jifen = function () { call('intentToJifen'); };
                show(kv([['积分', n === null ? err : n + ' 分']]) + btn('jifen', '积分明细与商城', null, 'wide'));
                ready();
            }, id);
        });
    };

    P.accountInfo = function () {
        rail('passengers/query', {pageIndex: 1, pageSize: 100}, function (d, err) {
            pref('addressInfo', function (a) {
                var u = d && (d.datas || []).filter(function (p) { return p.isUserSelf === 'Y'; })[0];
                A.login = function () { call('intentToLogin12306', {isFinished: true}); };
                A.people = function () { call('intentToPassagerList'); };
                A.addr = function () { call('intentAddAddress'); };
                a = a && typeof a === 'object' ? a : null;
                show((d ? kv([['12306账号', '已登录'], ['姓名', u && u.passenger_name], ['证件号码', u && mask(u.passenger_id_no)],
                    ['手机号码', u && u.mobile_no]]) + btn('people', '常用乘车人', null, 'wide') : empty(err) + btn('login', '登录12306', null, 'wide'))
                    + '<h4>收货地址</h4>' + (a ? kv([['收件人', a.name + ' ' + a.mobile], ['地址', a.area + ' ' + a.address]]) : empty('还没有收货地址'))
                    + btn('addr', a ? '修改地址' : '添加地址', null, 'wide'));
                ready();
            });
        });
    };

    // ---- 机票 ----
    P.planeList = function () {
        get('getPlaneList', null, function (q) {
            q = q || {};
            get('getPlaneCityList', null, function (cities) {
                get('getAirPortList', null, function (air) {
                    function city(name) {
                        var c = (cities instanceof Array ? cities : []).filter(function (x) { return x.name === name || x.code === name; })[0];
                        return c ? c.name + '（' + c.code + '）' : name;
                    }
                    A.train = function () { call('planeIntentToTrainList', q); };
                    show(kv([['出发', city(q.from)], ['到达', city(q.to)], ['日期', q.date && q.date + ' ' + week(q.date)],
                        ['航空公司', (air instanceof Array ? air : []).map(function (x) { return x.name; }).join('、')]])
                        + empty('暂无该航线的航班信息') + btn('train', '查看火车票', null, 'wide'));
                    ready();
                });
            });
        });
    };
    P.planeOrderDetail = function () {
        get('getOrderDetailData', null, function (o) {
            show(o && o.order_no ? kv([['订单号', o.order_no], ['航班', o.flight_no], ['日期', o.date], ['乘客', o.passengers], ['金额', o.price]])
                : empty('暂无机票订单'));
            ready();
        });
    };

    // ---- 文本页 ----
    function text(title, paras) {
        return function () {
            show('<h3>' + title + '</h3><div class="text">' + paras.map(function (p) { return '<p>' + p + '</p>'; }).join('') + '</div>');
            ready();
        };
    }
    P.xieyi = text('高铁旅行服务条款', [
        '一、高铁旅行为您提供火车票查询、预订、抢票提醒和出行信息服务。车票由中国铁路客户服务中心（12306）出售，票价、退改签规则以 12306 为准。',
        '二、您使用 12306 账号预订车票时，账号和密码只用于向 12306 登录，密码加密保存在您的手机上。',
        '三、抢票是在您设定的车次和席别有余票时为您提醒和下单，不保证一定成功。',
        '四、请如实填写乘车人信息；因信息有误造成的损失由您自行承担。',
        '五、我们会保护您的个人信息，不会向第三方提供，法律法规另有规定的除外。',
        '六、继续使用本应用即表示您同意以上条款。']);
    P.help = text('帮助中心', [
        '如何购票？在首页选择出发地、目的地和日期，点击查询，选择车次和席别后预订，登录 12306 账号、添加乘车人并提交订单，在 30 分钟内完成支付。',
        '如何抢票？在车次详情点击“抢票”，或在首页进入抢票，选择车次、席别和乘车人后提交，有票时我们会通知您。',
        '如何改签？在“我的订单”中找到已支付的订单，点击“改签”并选择新的车次。',
        '如何退票？请到车站窗口或 12306 办理。',
        '支付后订单没有变化？请在“我的订单”中下拉刷新，或稍后再查看。']);
    P.about = function () {
        get('version', null, function (v) {
            text('关于高铁旅行', ['高铁旅行' + (v ? ' ' + esc(v) : '') + '：查询火车票、预订、抢票和出行提醒，让出行更轻松。', '客服邮箱：service@example.com'])();
        });
    };

    // ---- 路由 ----
    function route() {
        var r = location.hash.replace(/^#\/?/, '').split(/[?\/]/)[0];
        A = {};
        show(empty('加载中…'));
        (P[r] || text('页面不存在', ['没有这个页面：' + esc(r)]))();
    }
    addEventListener('hashchange', route);
    route();
})();
