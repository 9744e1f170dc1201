package io.wallpaperengine.wedata

import java.math.BigInteger

/**
 * Both numbers start at zero, so this is not a usable key until modulus and exponent are assigned.
 */
class RSAPublicKeyHelper {
    //Store the exponent as a BigInteger
    var exponent: BigInteger = BigInteger("0")

    //Store the modulus as a BigInteger
    var modulus: BigInteger = BigInteger("0")
}
