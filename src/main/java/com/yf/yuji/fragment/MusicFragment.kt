/*
 * Inflates a view-binding layout with a list, progress bar, empty view and error view, gives the
 * list a vertical linear layout, and offers three state methods that each make one of progress,
 * empty or error visible while hiding the other views. The binding exists only between
 * onCreateView and onDestroyView, so the state methods may only be called in that window.
 */
package com.yf.yuji.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.yf.yuji.databinding.FragmentMusicBinding

/**
 * 音乐页面 Fragment
 */
class MusicFragment : Fragment() {

    private var _binding: FragmentMusicBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Default LinearLayoutManager stacks items vertically.
        binding.rvMusicList.layoutManager = LinearLayoutManager(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed hierarchy is not kept alive by the fragment.
        _binding = null
    }

    fun showLoadingState() {
        binding.musicProgressBar.visibility = View.VISIBLE
        binding.rvMusicList.visibility = View.GONE
        binding.musicEmptyView.visibility = View.GONE
        binding.musicErrorView.visibility = View.GONE
    }

    fun showEmptyState() {
        binding.musicProgressBar.visibility = View.GONE
        binding.rvMusicList.visibility = View.GONE
        binding.musicEmptyView.visibility = View.VISIBLE
        binding.musicErrorView.visibility = View.GONE
    }

    fun showErrorState() {
        binding.musicProgressBar.visibility = View.GONE
        binding.rvMusicList.visibility = View.GONE
        binding.musicEmptyView.visibility = View.GONE
        binding.musicErrorView.visibility = View.VISIBLE
    }
}
