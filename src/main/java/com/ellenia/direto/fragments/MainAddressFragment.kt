/*
 * Declares nothing beyond Fragment, so it inflates no layout and shows no view.
 */
package com.ellenia.direto.fragments

import androidx.fragment.app.Fragment

class MainAddressFragment : Fragment()
