/*
 * Pairs a PIN string with an RSA public key held as exponent and modulus.
 */
package io.wallpaperengine.wedata

class PairedServer {
    var pin: String = ""
    var publicKeyBlob: RSAPublicKeyHelper = RSAPublicKeyHelper()
}
