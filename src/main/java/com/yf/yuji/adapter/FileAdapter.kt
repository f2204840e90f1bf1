/*
 * Draws rows for a file browser that mixes play-history entries, cloud-drive login prompts, a
 * parent-folder link, folders and plain files in one list. onBindViewHolder picks a case in a
 * fixed order: play records first, then the two login placeholders, then parent, then folder, and
 * otherwise the type from FileItem.getFileType. Each case sets the main icon, the trailing ivArrow
 * icon and the size line. Where a storage source is known, ivArrow shows it. Clicks and long
 * presses hand the FileItem to the caller unchanged.
 */
package com.yf.yuji.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.R
import com.yf.yuji.databinding.ItemFileBinding
import com.yf.yuji.model.FileItem
import com.yf.yuji.model.PlayRecord.Source

class FileAdapter(
    files: ArrayList<FileItem>,
    private val onFileClick: (FileItem) -> Unit,
    private val onFileLongClick: (FileItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The constructor ArrayList is only the starting value. files can be reassigned to any List,
     * after which the caller must notify the adapter.
     */
    var files: List<FileItem> = files

    inner class FileViewHolder(val binding: ItemFileBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Units step by 1024. 512 gives 512 B, 5000 gives 4 KB through integer division, and 5242880
     * gives 5.0 MB with one decimal. A negative size falls into the bytes branch.
     */
    private fun formatSize(fileSize: Long): String {
        return when {
            fileSize < 1024 -> "$fileSize B"
            fileSize < 1024 * 1024 -> "${fileSize / 1024} KB"
            // The Int product 1024 * 1024 * 1024 is 1073741824, which still fits in Int, and it is
            // compared against the Long size.
            fileSize < 1024 * 1024 * 1024 -> String.format("%.1f MB", fileSize / (1024.0 * 1024))
            else -> String.format("%.1f GB", fileSize / (1024.0 * 1024 * 1024))
        }
    }

    override fun getItemCount(): Int = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ItemFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as FileViewHolder
        val file = files[position]
        holder.binding.apply {
            tvFileName.text = file.name
            // The first matching branch wins, so a play record that is also flagged as a folder is
            // still drawn as a play record.
            when {
                // ==================================================================================
                // 1. 播放记录
                // ==================================================================================
                file.isPlayRecord && file.playRecordSource != null -> {
                    ivFileIcon.setImageResource(R.drawable.wjj)
                    ivArrow.setImageResource(
                        when (file.playRecordSource) {
                            Source.LOCAL -> R.drawable.wjj
                            Source.BAIDU -> R.drawable.bdwp
                            Source.ALI -> R.drawable.alwp
                        }
                    )
                    tvFileSize.text = file.path
                    tvFileSize.isVisible  = true
                }

                // ==================================================================================
                // 2. 登录 / 列表项
                // ==================================================================================
                file.id == "login" && file.name == "没有登陆网盘，点我登陆" -> {
                    ivFileIcon.setImageResource(R.drawable.bdwp)
                    ivArrow.setImageResource(android.R.drawable.ic_menu_more)
                    // The size line is hidden only in the login rows. That is why every other
                    // branch sets isVisible back to true on recycled rows.
                    tvFileSize.isVisible  = false
                }
                file.id == "login_ali" && file.name == "没有登陆网盘，点我登陆" -> {
                    ivFileIcon.setImageResource(R.drawable.alwp)
                    ivArrow.setImageResource(android.R.drawable.ic_menu_more)
                    tvFileSize.isVisible  = false
                }
                // isParent is checked before isFolder, so a parent link also flagged as a folder
                // gets the back-folder icon and the go-up label.
                file.isParent -> {
                    ivFileIcon.setImageResource(R.drawable.fhwjj)
                    ivArrow.setImageResource(android.R.drawable.ic_menu_more)
                    tvFileSize.text = "返回上级"
                    tvFileSize.isVisible  = true
                }
                file.isFolder -> {
                    ivFileIcon.setImageResource(R.drawable.wjj)
                    ivArrow.setImageResource(android.R.drawable.ic_menu_more)
                    tvFileSize.text = "文件夹"
                    tvFileSize.isVisible  = true
                }

                // ==================================================================================
                // 3. 普通文件
                // ==================================================================================
                else -> {
                    // The type comes only from the file name. Audio rows also show their source on
                    // ivArrow and fall back to the menu icon for any value other than the three
                    // named sources.
                    val type = FileItem.getFileType(file.name)
                    when (type) {
                        FileItem.FileType.AUDIO -> {
                            ivFileIcon.setImageResource(R.drawable.ypwj)
                            ivArrow.setImageResource(
                                when (file.source) {
                                    Source.LOCAL -> R.drawable.wjj
                                    Source.BAIDU -> R.drawable.bdwp
                                    Source.ALI -> R.drawable.alwp
                                    else -> android.R.drawable.ic_menu_more
                                }
                            )
                            tvFileSize.text = formatSize(file.size)
                            tvFileSize.isVisible  = true
                        }
                        FileItem.FileType.IMAGE -> {
                            ivFileIcon.setImageResource(R.drawable.tpwj)
                            ivArrow.setImageResource(android.R.drawable.ic_menu_more)
                            tvFileSize.text = formatSize(file.size)
                            tvFileSize.isVisible  = true
                        }
                        else -> {
                            // Any other file type gets the gallery icon along with its formatted
                            // size.
                            ivFileIcon.setImageResource(android.R.drawable.ic_menu_gallery)
                            ivArrow.setImageResource(android.R.drawable.ic_menu_more)
                            tvFileSize.text = formatSize(file.size)
                            tvFileSize.isVisible  = true
                        }
                    }
                }
            }
        }

        // Listeners are set on every bind so a recycled row reports the file currently bound to
        // it.
        holder.itemView.setOnClickListener { onFileClick(file) }
        holder.itemView.setOnLongClickListener {
            onFileLongClick(file)
            true
        }
    }

}
