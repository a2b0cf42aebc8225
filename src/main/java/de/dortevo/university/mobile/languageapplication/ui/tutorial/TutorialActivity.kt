/*
 * Builds a fixed list of six tutorial pages, one text page followed by five GIF pages, and hands
 * it to a TutorialAdapter on the recycler view. The toolbar back button only triggers back
 * navigation. View lookups live in UIObjects, which initialize creates, so initializeUi and
 * initializeListeners depend on initialize having run first.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity

/** Activity to display tutorial of the app */
class TutorialActivity : BaseActivity() {

  /**
   * Set in initialize; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var ui: UIObjects

  override val layoutResource = R.layout.activity_tutorial

  override val viewModelClass = TutorialViewModel::class.java

  /**
   * This cast succeeds only if super.viewModel is a TutorialViewModel; otherwise the first access
   * throws ClassCastException.
   */
  override val viewModel: TutorialViewModel by lazy { super.viewModel as TutorialViewModel }

  override fun initialize() {
    super.initialize()

    // UIObjects calls findViewById when it is constructed, so the layout must already be set by
    // this point.
    ui = UIObjects()
  }

  override fun initializeUi() {
    val list = listOf(
      TextData(R.string.tutorial_title_1, R.string.tutorial_description_1),
      GifData(
        R.raw.tutorial_gif_1,
        R.string.tutorial_title_2,
        R.string.tutorial_description_2
      ),
      GifData(
        R.raw.tutorial_gif_2,
        R.string.tutorial_title_3,
        R.string.tutorial_description_3
      ),
      GifData(
        R.raw.tutorial_gif_3,
        R.string.tutorial_title_4,
        R.string.tutorial_description_4
      ),
      GifData(
        R.raw.tutorial_gif_4,
        R.string.tutorial_title_5,
        R.string.tutorial_description_5
      ),
      GifData(
        R.raw.tutorial_gif_5,
        R.string.tutorial_title_6,
        R.string.tutorial_description_6
      )
    )

    ui.recyclerView.adapter = TutorialAdapter(list)
    // The list never changes after this point, so the fixed-size hint stays accurate.
    ui.recyclerView.setHasFixedSize(true)
  }

  override fun initializeListeners() {
    ui.toolbarBack.setOnClickListener {
      onBackPressed()
    }
  }

  private inner class UIObjects {
    val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
    val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
  }
}
