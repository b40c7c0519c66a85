/*
 * Types the error given to fail callbacks as an IUniError whose errCode is a Number.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uniapp.IUniError

interface MQTTFailResult : IUniError {
	override var errCode: Number
}
