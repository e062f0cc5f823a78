package com.bravano.vvportal.multimedia.video;

import com.bravano.vvportal.VvpBaseFragment;

/**
 * The video player's toolbar, added under R.id.frag_container_video_toolbar by
 * VideoToolbarHelper. Its controls are not part of this build yet.
 */
public class VideoToolbarFragment extends VvpBaseFragment {
}
