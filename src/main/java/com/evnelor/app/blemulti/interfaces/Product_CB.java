/*
 * Callback that delivers a Product object, with failure reporting inherited from Fail.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.Product;

/**
 * 读取硬件的产品信息
 */
public interface Product_CB extends Fail {

    void onProduct_UI(Product p);
}
