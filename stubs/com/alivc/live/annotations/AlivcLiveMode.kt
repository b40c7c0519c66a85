// Stand-in for the Alivc push SDK's push-mode annotation enum: the one mode the plug-in names.
package com.alivc.live.annotations

enum class AlivcLiveMode { AlivcLiveBasicMode }
