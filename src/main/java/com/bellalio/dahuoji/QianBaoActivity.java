/*
 * Wallet page with no data beyond the empty default map.
 */
package com.bellalio.dahuoji;

/**
 * 钱包: 用户积分: H5 page qianbao
 */
public class QianBaoActivity extends H5HostActivity {

    public QianBaoActivity() {
        super("我的钱包", "qianbao");
    }
}
