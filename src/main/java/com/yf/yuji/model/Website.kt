/*
 * Holds a site's name, URL and ad-removal flag, all mutable; the no-argument form turns removeAds
 * on.
 */
package com.yf.yuji.model

class Website(var name:String,var url:String,var removeAds:Boolean){
    constructor() : this("","",true)//无参的构造
}
