// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2.trackselection

abstract class TrackSelector
class DefaultTrackSelector : TrackSelector()
class TrackSelectionArray
