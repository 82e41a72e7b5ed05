/*
 * Fixed categories, declared with NONE first and OTHER last, so ordinals follow that order.
 */
package tv.garverio.core.model

enum class CurtainGroup {
    NONE,

    ADVERTS,
    TRACKING,
    NOBODY_ASKED,
    BRAND_EXTRAS,
    SHOP_DEMO,

    OTHER,
}
