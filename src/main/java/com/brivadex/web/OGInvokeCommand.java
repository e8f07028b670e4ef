/*
 * Holds one page command's parameters, both as raw text and as a map parsed from it at
 * construction.
 */
package com.brivadex.web;

import java.util.HashMap;

/**
 * Description：页面发来的一条命令的参数
 */
public class OGInvokeCommand {

	/** 页面发来的参数原文，没有参数时为 null */
	public String paramsString;

	/** paramsString 是 JSON 对象时解析出的内容（嵌套对象为 HashMap，数组为 ArrayList），否则为空 */
	public HashMap<String, Object> paramsInfo;

	public OGInvokeCommand(String paramsString) {
		this.paramsString = paramsString;
		this.paramsInfo = JSONUtility.jsonString2Map(paramsString);
	}

}
