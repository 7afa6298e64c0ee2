package com.ralvalor.sdwan.ui

/** 单条反馈视图模型。 */
data class FeedbackItemUi(
    val id: String,
    val category: String,
    val title: String,
    val description: String,
    val status: String,
    val adminReply: String,
    val repliedAt: String,
    val createdAt: String,
)
