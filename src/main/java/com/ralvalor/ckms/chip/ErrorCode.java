package com.ralvalor.ckms.chip;

/**
 * CKMS的错误码
 */

public class ErrorCode {

    //参数不正确
    public static final int ERROR_PARAM = -20003;
    //pin码未被绑定
    public static final int ERROR_PIN_NULL = -20006;


}
