/*
 * Shows all images in the external MediaStore image collection as a three-column grid of square
 * thumbnails, newest first by date taken. onViewCreated runs the query on the IO dispatcher,
 * collects a content Uri per row, and then switches to the main thread to attach the layout
 * manager and adapter. The binding is created lazily and returned from onCreateView, so the view
 * exists while the query is still running. The adapter loads each Uri with Glide and gives each
 * item a click listener built from the adapter and the position.
 */
package app.camera.fragment

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.animation.HostActivity
import com.bumptech.glide.Glide
import com.torteren.camera.R
import com.torteren.camera.databinding.FragmentGalleryOverallBinding
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryOverallFragment : BaseFragment() {
    override fun getName() = "GalleryOverallFragment"
    /**
     * Held in a lazy, so onCreateView and the later main-thread update use the same binding
     * instance.
     */
    private val bindingLazy = lazy { FragmentGalleryOverallBinding.inflate(LayoutInflater.from(requireContext())) }
    private val hostLazy = lazy { requireActivity() as? HostActivity }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycleScope.launch(Dispatchers.IO) {
            val mediaQueryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Images.Media._ID)
            val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"

            // Only _ID is fetched, and each id is appended to the collection Uri to form the item
            // Uri. A null cursor leaves the list empty and the grid blank.
            val cursor: Cursor? = requireActivity().contentResolver.query(
                mediaQueryUri,
                projection,
                null,
                null,
                sortOrder
            )
            val list = mutableListOf<Uri>()
            cursor?.let {
                // Cache column indices.
                val idColumn =
                    cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    list += ContentUris.withAppendedId(
                        mediaQueryUri, id
                    )
                }
            }
            // Closed after the rows are read, before the list is handed to the main thread.
            cursor?.close()
            // The RecyclerView may only be changed on the main thread, so the adapter is attached
            // after switching back.
            withContext(Dispatchers.Main) {
                bindingLazy.value.recyclerView.layoutManager =
                    GridLayoutManager(requireContext(), 3, GridLayoutManager.VERTICAL, false)
                // The adapter holds the fragment only through a weak reference, so the adapter
                // does not keep it reachable.
                bindingLazy.value.recyclerView.adapter = GalleryAdapter(list, WeakReference(this@GalleryOverallFragment))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return bindingLazy.value.root
    }

    class GalleryAdapter(
        val data: List<Uri>,
        val fragmentRef: WeakReference<GalleryOverallFragment>
    ) : RecyclerView.Adapter<GalleryItemViewHolder>() {
        override fun getItemCount() =
            data.size

        /**
         * The click listener captures the position at bind time and is replaced each time a
         * recycled holder is bound again.
         */
        override fun onBindViewHolder(holder: GalleryItemViewHolder, position: Int) {
            Glide.with(holder.itemView).load(
                data[position]
            ).centerCrop().into(
                holder.imageViewLazy.value
            )
            holder.itemView.setOnClickListener(GalleryItemClickListener(this, position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryItemViewHolder {
            // A third of the screen width per cell matches the three-span grid; a 1080-pixel-wide
            // screen gives 360-pixel squares.
            val cellSize: Int =
                parent.resources.displayMetrics.widthPixels / 3
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.view_gallery_overall_item, parent, false)
            view.layoutParams = ConstraintLayout.LayoutParams(cellSize, cellSize)
            return GalleryItemViewHolder(view)
        }
    }

    class GalleryItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Lazy, so findViewById runs once per holder, on its first bind, instead of on every bind.
         */
        val imageViewLazy = lazy { itemView.findViewById<ImageView>(R.id.imageView) }
    }
}
