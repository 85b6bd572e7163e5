// Stand-in for the Agora RTC SDK (io.agora.rtc2.audio): the audio frame format an observer asks for.
package io.agora.rtc2.audio

class AudioParams(val sampleRate: Int, val channel: Int, val mode: Int, val samplesPerCall: Int)
