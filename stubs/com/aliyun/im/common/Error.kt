// Stand-in for the Alibaba Cloud interactive-messaging SDK's error: a code and a message, as callbacks report them.
package com.aliyun.im.common

data class Error(val code: Int, val msg: String)
