package tv.garverio.ui.design.component

/**
 * Five fixed tones; reordering entries changes their ordinals, so append new tones.
 */
enum class BannerTone { SUCCESS, WARNING, DANGER, NEUTRAL, INFO }
