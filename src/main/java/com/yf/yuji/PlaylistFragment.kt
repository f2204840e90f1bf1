/*
 * A one-shot trigger: onResume asks a MainActivity host to show the playlist dialog, then commits
 * the fragment's own removal either way.
 */
package com.yf.yuji

import androidx.fragment.app.Fragment

/**
 * 播放列表按钮载入的 Fragment：载入后在主界面弹出播放列表，然后移除自身
 */
class PlaylistFragment : Fragment() {
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.showPlaylistDialog()
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
