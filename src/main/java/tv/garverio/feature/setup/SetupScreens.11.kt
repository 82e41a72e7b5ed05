package tv.garverio.feature.setup
