/* Stand-in for RootEncoder (not served here): the video codecs the app selects. */
package com.pedro.common

enum class VideoCodec { H264, H265 }
