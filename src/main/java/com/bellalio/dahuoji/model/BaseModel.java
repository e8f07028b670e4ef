/*
 * Common response fields, code, msg and success, which the model classes extend.
 */
package com.bellalio.dahuoji.model;

/**
 * 基模型
 *
 */
public class BaseModel {
    public int code;
    public String msg;
    public boolean success;
}
