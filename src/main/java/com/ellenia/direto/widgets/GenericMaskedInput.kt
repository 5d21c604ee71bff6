/*
 * A TextInputEditText that can be inflated from XML layouts and adds no behavior of its own.
 */
package com.ellenia.direto.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

class GenericMaskedInput(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs)
