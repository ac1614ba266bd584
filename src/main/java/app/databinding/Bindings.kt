package app.databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout

// View bindings of the dialogs' layouts, as view binding would generate them.

/** dialog_gallery_delete */
class GalleryDeleteBinding(
    val root: ConstraintLayout, val cancel: AppCompatButton, val dialogContent: LinearLayout,
    val dialogTitle: TextView, val ok: AppCompatButton
)

/** dialog_gdpr */
class GdprBinding(
    val root: ConstraintLayout, val button: AppCompatButton, val contentViewPager: ViewPager2, val dialog: CardView,
    val dialogHint: TextView, val dialogTitle: TextView, val imageView2: ImageView, val viewPagerIndicator: TabLayout
)

/** dialog_permission_request */
class PermissionBinding(
    val root: ConstraintLayout, val dialogButton: AppCompatButton, val dialogIcon: ImageView,
    val dialogMessage: TextView, val dialogTitle: TextView
)

/** dialog_radio */
class RadioBinding(
    val root: ConstraintLayout, val dialog: CardView, val dialogTitle: TextView, val listView: RecyclerView,
    val layout: ConstraintLayout
)

/** dialog_rating */
class RatingDialogBinding(
    val root: ConstraintLayout, val dialog: MaterialCardView, val dialogButton: AppCompatButton,
    val dialogTitle: TextView, val dialogTitleImage: AppCompatImageView, val ivStar1: ImageView,
    val ivStar2: ImageView, val ivStar3: ImageView, val ivStar4: ImageView, val ivStar5: ImageView,
    val layout: ConstraintLayout, val stars: ConstraintLayout
)
