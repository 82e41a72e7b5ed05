package tv.garverio.ui.design.component

/**
 * Attitude tone for a [Banner].
 *
 * Five fixed tones; reordering entries changes their ordinals, so append new tones.
 */
enum class BannerTone { SUCCESS, WARNING, DANGER, NEUTRAL, INFO }
