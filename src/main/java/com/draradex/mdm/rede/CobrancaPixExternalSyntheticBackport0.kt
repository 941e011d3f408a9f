/*
 * Declares an empty class with no members or behavior in this package.
 */
package com.draradex.mdm.rede

class CobrancaPixExternalSyntheticBackport0
