package com.torrinor.ztaobao.wcf;

public class WcfError {

}
