/*
 * Store screen container: a FrameLayout whose presenter, created in onCreate, reloads as soon as
 * the view exists. The presenter decides whether login is needed and calls showAuthentication.
 * That method adds or removes an AuthenticationFragment as a child inside this container.
 */
package com.ellenia.direto.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.ellenia.direto.presenters.StoreParentPresenter
import com.ellenia.picanhaNaBrasa.R

class StoreParentFragment : Fragment() {

    /**
     * Set in onCreate; calling getPresenter before that throws.
     */
    private lateinit var presenter: StoreParentPresenter

    fun getPresenter() = presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = StoreParentPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context).apply { id = R.id.store_parent_container }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.reload()
    }

    fun showAuthentication(show: Boolean) {
        // Any child in the container counts as the authentication fragment. Adding is skipped when
        // one is present and removing needs one, so repeated calls with the same flag change
        // nothing.
        val authentication = childFragmentManager.findFragmentById(R.id.store_parent_container)
        if (show && authentication == null) {
            childFragmentManager.beginTransaction().add(R.id.store_parent_container, AuthenticationFragment()).commit()
        } else if (!show && authentication != null) {
            childFragmentManager.beginTransaction().remove(authentication).commit()
        }
    }
}
