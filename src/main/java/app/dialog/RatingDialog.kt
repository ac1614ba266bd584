/*
 * Shows a five-star rating prompt. Tapping a star sets selectedRating, and its setter redraws the
 * stars and swaps the title and button text. The button opens the app's store page when the fifth
 * star is chosen and otherwise starts a plain-text feedback message; either way the dialog then
 * closes. Each time the view is created, the current time is added to a history kept as JSON in
 * AppPreferences, which loadHistory reads back. Cancelling the dialog sets a separate preference
 * flag.
 */
package app.dialog

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import app.databinding.RatingDialogBinding

import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.torteren.camera.R

import app.camera.datastore.AppPreferences

class RatingDialog : BaseDialogFragment() {
    companion object {
        const val DEFAULT_RATING = 0

        /**
         * A null or empty stored string gives an empty, mutable history; any other string is
         * parsed by Gson, and text that is not valid JSON makes fromJson throw.
         */
        fun loadHistory(): RatingHistory {
            val jsonObj = AppPreferences.rateStarHistory
            if (TextUtils.isEmpty(jsonObj)) {
                return RatingHistory(ArrayList())
            }
            return Gson().fromJson(jsonObj, RatingHistory::class.java)
        }
    }

    // Inflates the layout and binds its views; fails when a required view is missing.
    private val binding by lazy {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_rating, null, false)
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val dialog = view.findViewById<MaterialCardView>(R.id.dialog) ?: missing(R.id.dialog)
        val dialogButton = view.findViewById<AppCompatButton>(R.id.dialogButton) ?: missing(R.id.dialogButton)
        val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle) ?: missing(R.id.dialogTitle)
        val dialogTitleImage = view.findViewById<AppCompatImageView>(R.id.dialogTitleImage) ?: missing(R.id.dialogTitleImage)
        val ivStar1 = view.findViewById<ImageView>(R.id.ivStar1) ?: missing(R.id.ivStar1)
        val ivStar2 = view.findViewById<ImageView>(R.id.ivStar2) ?: missing(R.id.ivStar2)
        val ivStar3 = view.findViewById<ImageView>(R.id.ivStar3) ?: missing(R.id.ivStar3)
        val ivStar4 = view.findViewById<ImageView>(R.id.ivStar4) ?: missing(R.id.ivStar4)
        val ivStar5 = view.findViewById<ImageView>(R.id.ivStar5) ?: missing(R.id.ivStar5)
        // The root is cast once and passed twice to the binding, as its root and as its layout
        // view.
        val layout = view as ConstraintLayout
        val starsLayout = view.findViewById<ConstraintLayout>(R.id.stars) ?: missing(R.id.stars)
        RatingDialogBinding(
            layout, dialog, dialogButton, dialogTitle, dialogTitleImage,
            ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, layout, starsLayout
        )
    }

    /**
     * The list order gives each star the index, 0 to 4, that selectedRating stores.
     */
    private val stars by lazy {
        listOf(
            binding.ivStar1,
            binding.ivStar2,
            binding.ivStar3,
            binding.ivStar4,
            binding.ivStar5
        )
    }

    // Index of the selected star; the fifth star is selected at first.
    private var selectedRating = 4
        set(value) {
            field = value
            // Every star whose index is at or below the selection is lit; for example, selection 2
            // lights stars 0, 1 and 2 and dims 3 and 4. The initializer sets the field directly
            // without running this setter, so the first look of the stars comes from the layout.
            stars.forEachIndexed { index, imageView ->
                imageView.setImageResource(if (index <= selectedRating) R.drawable.rating_star_on else R.drawable.rating_star_off)
            }

            // Any choice below the fifth star switches both texts to the feedback wording; only
            // index 4 shows the rating call to action.
            if (field != 4) {
                binding.dialogButton.text = getString(R.string.rate_feedback)
                binding.dialogTitle.text  = getString(R.string.rate_feedback_title)
            } else {
                binding.dialogButton.text = getString(R.string.rate_star_cta)
                binding.dialogTitle.text  = getString(R.string.rate_star_title)
            }

            // The button is re-enabled and made fully opaque on every star tap, whatever star was
            // chosen.
            binding.dialogButton.isEnabled = true
            binding.dialogButton.alpha = 1.0f
        }

    // Half-transparent black.
    override val backgroundColor: Int get() {
        // 0x80000000 does not fit in an Int, so it is a Long literal; toInt keeps the bit pattern,
        // giving alpha 0x80 with black RGB.
        return 0x80000000.toInt()
    }

    // A prompt the user cancels is not shown again.
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // dismiss() from the buttons does not go through onCancel, so only a cancel sets this
        // flag.
        AppPreferences.cancelRating = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.dialogButton.setOnClickListener {
            when (selectedRating) {
                4 -> {
                    val context = requireContext()
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.torteren.camera&referrer=utm_source%3Dsettings")
                        // Limited to the store app's package; if that app is missing,
                        // startActivity throws, the exception is ignored, and the dialog still
                        // closes.
                        intent.setPackage("com.android.vending")
                        context.startActivity(intent)
                    } catch (ignore: Exception) {
                    }
                }
                else -> {
                    // With ACTION_SEND and text/plain, the recipient, subject and body go to an
                    // app that accepts shared text.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.feedback_title)
                    )
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_content))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // A specific mail app is tried first. If it fails, the package is cleared
                        // so the system can pick any handler, and a second failure is only logged.
                        intent.setPackage("com.google.android.gm")
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        intent.setPackage(null)
                        try {
                            startActivity(intent)
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                }
            }
            // Reached after either branch, whether or not an activity was started.
            dismiss()
        }

        binding.stars.setOnClickListener {
            // Taps on a star are handled by that star's own listener. Other taps inside the stars
            // container close the dialog.
            dismiss()
        }

        stars.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                selectedRating = index
            }
        }

        // save this round
        val rateHistory = loadHistory()
        // An entry is added every time the view is created, not only the first time the prompt is
        // shown.
        rateHistory.histories.add(System.currentTimeMillis())
        // Keeps only the newest three entries, for example [a, b, c] plus d becomes [b, c, d];
        // after one pass the size is 3, so the loop runs at most once.
        while (rateHistory.histories.size > 3) {
            rateHistory.histories = rateHistory.histories.takeLast(3).toMutableList()
        }
        // Gson writes only backing fields, so the JSON holds histories; timestamps has no backing
        // field and is not stored.
        AppPreferences.rateStarHistory = Gson().toJson(rateHistory)
    }

    /**
     * histories is a var so the trimming above can replace the list; timestamps returns that same
     * list object, not a copy.
     */
    data class RatingHistory(var histories: MutableList<Long>) {
        /** when the prompt was shown, in epoch milliseconds */
        val timestamps get() = histories
    }
}
