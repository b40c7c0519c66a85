/*
 * Holds optional success and failure handlers that each take a Map of values; the constructor may
 * leave either of them null.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject

open class mImCallback : UTSObject {

	 open var onSuccess: ((message: Map<String, Any>) -> Unit)? = null

	open var onFailure: ((e: Map<String, Any>) -> Unit)? = null

	constructor(onSuccess: ((message: Map<String, Any>) -> Unit)? = null, onFailure: ((e: Map<String, Any>) -> Unit)? = null) : super() {
		this.onSuccess = onSuccess
		this.onFailure = onFailure
	}
}
