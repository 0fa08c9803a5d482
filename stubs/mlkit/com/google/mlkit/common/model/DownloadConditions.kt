// STAND-IN: ML Kit (com.google.mlkit:translate and language-id are not served by Maven). The main
// build compiles against these few members and ships them: the models are already "on the phone".
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
