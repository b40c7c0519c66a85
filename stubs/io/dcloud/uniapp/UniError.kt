// Stand-in for the app runtime's error type (io.dcloud.uniapp).
package io.dcloud.uniapp

interface IUniError {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}

open class UniError() : Exception(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
    override val message: String get() = errMsg
}
