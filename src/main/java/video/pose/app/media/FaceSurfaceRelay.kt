package video.pose.app.media

import android.opengl.GLES20
import android.opengl.Matrix

/**
 * Deletes the shader before throwing on a failed compile, so callers only ever receive a compiled
 * shader id.
 */
private fun compileShader(kind: Int, text: String): Int {
    val id = GLES20.glCreateShader(kind)
    GLES20.glShaderSource(id, text)
    GLES20.glCompileShader(id)
    val status = IntArray(1)
    GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
        GLES20.glDeleteShader(id)
        error("face shader compile")
    }
    return id
}

internal fun linkFaceProgram(): Int {
    val vertex = compileShader(
        GLES20.GL_VERTEX_SHADER,
        "attribute vec4 aPosition; attribute vec4 aCoordinates; uniform mat4 uTransform; varying vec2 vCoordinates; void main(){ gl_Position=aPosition; vCoordinates=(uTransform*aCoordinates).xy; }"
    )
    // Both start at 0 so the cleanup below can tell which objects existed when a failure was
    // thrown.
    var fragment = 0
    var program = 0
    try {
        fragment = compileShader(
            GLES20.GL_FRAGMENT_SHADER,
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES uTexture; varying vec2 vCoordinates; void main(){ gl_FragColor=texture2D(uTexture,vCoordinates); }"
        )
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) error("face shader link")
        return program
    } catch (exception: Exception) {
        // A failed link deletes the program here. The finally block deletes both shaders in every
        // case.
        if (program != 0) GLES20.glDeleteProgram(program)
        throw exception
    } finally {
        // The linked program no longer needs its source shaders.
        GLES20.glDeleteShader(vertex)
        if (fragment != 0) GLES20.glDeleteShader(fragment)
    }
}

/**
 * The texture transform for the camera frame.
 *
 * Flips the frame vertically, center-crops it so it fills an (outWidth x outHeight) surface
 * instead of letterboxing, rotates it by the turn between the sensor orientation and [rotation],
 * mirrors it when [front], and flips it back.
 */
fun faceUprightTransform(
    sourceWidth: Int,
    sourceHeight: Int,
    sensorOrientation: Int,
    rotation: Int,
    front: Boolean,
    outWidth: Int,
    outHeight: Int
): FloatArray {
    // Normalizes the turn into 0..359 even when rotation exceeds the sensor orientation; e.g. 90 -
    // 270 = -180 gives 180.
    val turn = ((sensorOrientation - rotation) % 360 + 360) % 360
    // A 90 or 270 rotation swaps width and height.
    val uprightWidth = if (rotation % 180 == 0) sourceWidth else sourceHeight
    val uprightHeight = if (rotation % 180 == 0) sourceHeight else sourceWidth
    val sourceAspect = uprightWidth.toFloat() / uprightHeight
    val destAspect = outWidth.toFloat() / outHeight
    // The wider side is scaled below 1 to sample a centered sub-rectangle. E.g. 16:9 (1.78) into a
    // square: factorX = 1 / 1.78 ≈ 0.5625 and the offset is ≈ 0.219, so x samples 0.219..0.781.
    val factorX = if (sourceAspect > destAspect) destAspect / sourceAspect else 1f
    val factorY = if (sourceAspect > destAspect) 1f else sourceAspect / destAspect
    val matrix = FloatArray(16)
    Matrix.setIdentityM(matrix, 0)
    multiplyOnto(matrix, affineMatrix(1f, 0f, 0f, -1f, 0f, 1f)) // flip vertically
    multiplyOnto(matrix, affineMatrix(factorX, 0f, 0f, factorY, (1f - factorX) / 2f, (1f - factorY) / 2f))
    // A turn that is not a multiple of 90 falls through to identity.
    val spin = when (turn) { // exact rotations of the unit square inside itself
        90 -> affineMatrix(0f, -1f, 1f, 0f, 1f, 0f)
        180 -> affineMatrix(-1f, 0f, 0f, -1f, 1f, 1f)
        270 -> affineMatrix(0f, 1f, -1f, 0f, 0f, 1f)
        else -> affineMatrix(1f, 0f, 0f, 1f, 0f, 0f)
    }
    multiplyOnto(matrix, spin)
    if (front) multiplyOnto(matrix, affineMatrix(-1f, 0f, 0f, 1f, 1f, 0f))
    multiplyOnto(matrix, affineMatrix(1f, 0f, 0f, -1f, 0f, 1f)) // flip back
    return matrix
}

/** Left-multiplies [step] onto [matrix], so each step applies after the earlier ones. */
private fun multiplyOnto(matrix: FloatArray, step: FloatArray) {
    val result = FloatArray(16)
    // Computes step × matrix, so the step applies after the earlier steps. The separate result
    // buffer is needed because multiplyMM's output must not overlap its inputs.
    Matrix.multiplyMM(result, 0, step, 0, matrix, 0)
    System.arraycopy(result, 0, matrix, 0, 16)
}

/** A column-major 4x4 matrix for the 2D affine map with linear part [m00 m01; m10 m11] and translation (tx, ty). */
private fun affineMatrix(m00: Float, m01: Float, m10: Float, m11: Float, tx: Float, ty: Float) =
    floatArrayOf(m00, m10, 0f, 0f, m01, m11, 0f, 0f, 0f, 0f, 1f, 0f, tx, ty, 0f, 1f)
