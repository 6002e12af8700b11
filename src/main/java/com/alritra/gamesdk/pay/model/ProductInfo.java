/*
 * Plain data holder for one product and its payment context. All fields are public and mutable,
 * and prices are kept as strings.
 */
package com.alritra.gamesdk.pay.model;

import java.util.ArrayList;

public class ProductInfo {
    /**
     * 用户id
     */
    public String userId ;
    /**
     * 应用Id
     */
    public String appId;
    /**
     * 渠道Id
     */
    public String clientId ;

    public int mustcharge ;
    /**
     * 商品数量
     */
    public int prodCount ;
    /**
     * 游戏订单信息
     */
    public String appInfo ;
    /**
     * 支付方式列表
     */
    public transient ArrayList<PayType> types = null;

    /**
     *商品编号
     */
    public String prodId = null;
    /**
     * 商品名称
     */
    public String prodName = null;

    /** 商品价格 */
    public String prodPrice = null;

    /** 商品在收银台显示的价格 */
    public String displayPrice = null;
    /**
     商品图标
     */
    public String prodIcon = null;


}
