package com.yf.yuji.model

/**
 * 分类/标签数据类
 */
data class Category(
    val id: String,
    val name: String,
    val iconRes: Int = 0            // 分类图标资源 ID
)
