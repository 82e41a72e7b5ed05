/*
 * Declares an empty class holding no members, state or behavior.
 */
package tv.garverio.feature.modules

class `ModulesScreensKt$$ExternalSyntheticBackport0`
