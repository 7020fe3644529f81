package com.elsalin.clock

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Builds the views of every screen in code: it makes a text or image view, sizes and places it in
 * design units, adds it to the parent and returns it. The callers name its members in several
 * ways; each other name is a one-line alias of the one below it.
 */
class ButtonBuilder(private val context: Context) {
    private var attached: ViewGroup? = null
    private var lastId = 0
    private val checks = HashMap<Int, ImageView>()

    // View types
    val textType = TEXT
    fun textViewType() = TEXT
    val imageType = IMAGE
    fun imageViewType() = IMAGE

    // Styles, placements and colours
    val menuItem = MENU_ITEM
    val dateItem = CHECK
    val batteryItem = CHECK
    fun checkStyle() = CHECK
    fun buttonStyle() = BUTTON
    fun resetPlacement() = RESET
    fun confirmPlacement() = CONFIRM
    fun primaryColor() = Color.WHITE
    fun secondaryColor() = Color.parseColor("#117b96")
    fun resetColor() = Color.parseColor("#84889a")
    fun confirmColor() = Color.parseColor("#2d9cb4")
    fun centerGravity() = Gravity.CENTER

    // Layout rules, each given with an anchor id (0 for none)
    val centerHorizontal = RelativeLayout.CENTER_HORIZONTAL
    fun centerHorizontal() = RelativeLayout.CENTER_HORIZONTAL
    fun centerHorizontalRule() = RelativeLayout.CENTER_HORIZONTAL
    fun below() = RelativeLayout.BELOW
    fun belowRule() = RelativeLayout.BELOW
    val below = RelativeLayout.BELOW
    val alignParentTop = RelativeLayout.ALIGN_PARENT_TOP
    val centerVertical = RelativeLayout.CENTER_VERTICAL
    fun centerVertical() = RelativeLayout.CENTER_VERTICAL
    val alignParentStart = RelativeLayout.ALIGN_PARENT_START
    val endOf = RelativeLayout.END_OF
    fun alignLeft() = RelativeLayout.ALIGN_LEFT
    fun alignTop() = RelativeLayout.ALIGN_TOP
    fun alignStart() = RelativeLayout.ALIGN_START
    fun alignEnd() = RelativeLayout.ALIGN_END
    fun alignBottom() = RelativeLayout.ALIGN_BOTTOM

    // Raw layout sizes
    val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT
    val matchParent = ViewGroup.LayoutParams.MATCH_PARENT

    // The names the callers give the builder itself
    val build get() = this
    val buildButton get() = this
    val make get() = this
    val view get() = this
    val rowView get() = this
    val imageView get() = this
    val textButton get() = this

    /** Views built later in this parent with no rules go below the one built before them. */
    fun attach(parent: ViewGroup) {
        attached = parent
        lastId = 0
    }

    fun attachTo(parent: ViewGroup) = attach(parent)
    fun addRule(parent: ViewGroup) = attach(parent)

    /** Forgets what was built, for a screen that is rebuilt. */
    fun reset() {
        attached = null
        lastId = 0
        checks.clear()
    }

    /** The check image of the check row with this id. */
    fun findView(id: Int): View? = checks[id]

    /** A design size in pixels: screens taller than the ratio get a smaller factor. */
    fun scale(value: Float, ratio: Float = REFERENCE_RATIO): Float {
        val metrics = context.resources.displayMetrics
        val height = metrics.heightPixels.toFloat()
        val tall = height / metrics.widthPixels
        return value * 0.001458333f * height * if (tall > ratio) 1 + ratio - tall else 1f
    }

    /** A centred horizontal row for rowView. */
    fun linearLayout(
        layout: ViewGroup, width: Number? = null, height: Number? = null, heightDp: Float? = null,
        marginTop: Float = 0f, aspectRatio: Float = REFERENCE_RATIO, rules: IntArray? = null, below: IntArray? = null
    ) = invoke(LINEAR, layout, width = width, height = heightDp ?: height, marginTop = marginTop,
        aspectRatio = aspectRatio, rules = rules ?: below) as LinearLayout

    /**
     * Float sizes are design units and Int sizes raw layout sizes. An image path names an asset:
     * empty means none and "transp" a transparent background.
     */
    operator fun invoke(
        layoutType: Int, layout: ViewGroup, style: Int = 0,
        width: Number? = null, height: Number? = null, layoutWidth: Int? = null, layoutHeight: Int? = null,
        widthDp: Float? = null, heightDp: Float? = null, sizeDp: Float? = null,
        size_percent: Float? = null, width_percent: Float? = null, height_percent: Float? = null,
        aspectRatio: Float = REFERENCE_RATIO,
        marginTop: Float = 0f, marginBottom: Float = 0f, marginStart: Float = 0f, marginEnd: Float = 0f,
        marginLeft: Float = 0f, marginRight: Float = 0f, offset_bottom_percent: Float = 0f, offset_right_percent: Float = 0f,
        rules: IntArray? = null, below: IntArray? = null,
        src: String = "", image_src: String = "", picture: String = "", resource: String = "", fromAssets: Boolean = true,
        background: String? = null, bgColor: String? = null, padding: Float = 0f,
        text: String? = null, textSize: Float? = null, font_size: Float? = null, fontSize: Float? = null,
        textColor: String? = null, text_color: String? = null, textGravity: Int? = null, gravity: Int? = null,
        isMultiLine: Boolean = false, bold: Boolean = false, isSelectable: Boolean = false, isSelected: Boolean = false,
        cornerRadius: Float? = null, colors: IntArray? = null, rippleEnabled: Boolean = false,
        setting: AppSettings.BoolPref? = null,
        onClick: (() -> Unit)? = null, on_click: (() -> Unit)? = null, clickListener: (() -> Unit)? = null,
        click: (() -> Unit)? = null
    ): View {
        val kinds = intArrayOf(layoutType, style)
        val image = src + image_src + picture + resource
        val view: View = when {
            LINEAR in kinds -> LinearLayout(context).apply { setGravity(Gravity.CENTER) }
            CHECK in kinds -> LinearLayout(context).apply { setGravity(Gravity.CENTER_VERTICAL) }
            IMAGE in kinds -> ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            else -> TextView(context)
        }
        view.id = View.generateViewId()

        fun size(raw: Int?, number: Number?, units: Float?, fallback: Int) = when {
            raw != null -> raw
            number is Int -> number
            number != null -> scale(number.toFloat(), aspectRatio).toInt()
            units != null -> scale(units, aspectRatio).toInt()
            else -> fallback
        }
        val menu = MENU_ITEM in kinds
        val placed = RESET in kinds || CONFIRM in kinds
        val w = size(layoutWidth, width, widthDp ?: sizeDp ?: width_percent ?: size_percent,
            if (menu) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
        val h = size(layoutHeight, height, heightDp ?: sizeDp ?: height_percent ?: size_percent,
            if (menu || CHECK in kinds) scale(45f).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT)
        val params = when (layout) {
            is RelativeLayout -> RelativeLayout.LayoutParams(w, h).apply {
                val pairs = rules ?: below
                if (pairs != null) {
                    for (i in 0 until pairs.size - 1 step 2) {
                        if (pairs[i + 1] == 0) addRule(pairs[i]) else addRule(pairs[i], pairs[i + 1])
                    }
                } else if (layout === attached && lastId != 0 && !placed) {
                    addRule(RelativeLayout.BELOW, lastId)
                }
                when {
                    RESET in kinds -> { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); addRule(RelativeLayout.ALIGN_PARENT_START) }
                    CONFIRM in kinds -> { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); addRule(RelativeLayout.ALIGN_PARENT_END) }
                }
            }
            is LinearLayout -> LinearLayout.LayoutParams(w, h)
            else -> ViewGroup.MarginLayoutParams(w, h)
        }
        val edge = if (placed) 20f else 0f
        params.setMargins(0, scale(marginTop, aspectRatio).toInt(), 0,
            scale(marginBottom + offset_bottom_percent + edge * 1.5f, aspectRatio).toInt())
        params.marginStart = scale(marginStart + marginLeft + edge, aspectRatio).toInt()
        params.marginEnd = scale(marginEnd + marginRight + offset_right_percent + edge, aspectRatio).toInt()
        view.layoutParams = params
        val pad = scale(padding, aspectRatio).toInt()
        view.setPadding(pad, pad, pad, pad)

        (background ?: bgColor)?.let { view.setBackgroundColor(Color.parseColor(it)) }
        if (image == "transp") view.setBackgroundColor(Color.TRANSPARENT)
        else if (image.isNotEmpty() && view is ImageView) loadAsset(view, image)

        val label = if (CHECK in kinds) TextView(context).also { (view as LinearLayout).addView(it) } else view as? TextView
        label?.apply {
            text?.let { setText(it) }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(textSize ?: font_size ?: fontSize ?: 20f, aspectRatio))
            setTextColor(Color.parseColor(textColor ?: text_color ?: if (BUTTON in kinds) "#ffffff" else "#555555"))
            this.gravity = textGravity ?: gravity ?: if (menu || CHECK in kinds) Gravity.CENTER_VERTICAL else Gravity.CENTER
            if (isMultiLine) isSingleLine = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
            if (menu) setPadding(scale(15f).toInt(), 0, 0, 0)
        }
        if (BUTTON in kinds) {
            view.background = GradientDrawable().apply {
                setCornerRadius(scale(cornerRadius ?: 10f, aspectRatio))
                setColor(colors?.getOrNull(2) ?: confirmColor())
                setStroke(scale(1.5f).toInt(), colors?.getOrNull(3) ?: secondaryColor())
            }
            colors?.getOrNull(0)?.let { label?.setTextColor(it) }
        }
        if (rippleEnabled || isSelectable) view.foreground = context.resources.getDrawable(R.drawable.ripple_gray, context.theme)

        val action = onClick ?: on_click ?: clickListener ?: click
        if (CHECK in kinds) {
            val check = ImageView(context)
            (view as LinearLayout).addView(check, 0, LinearLayout.LayoutParams(scale(24f).toInt(), scale(24f).toInt()))
            checks[view.id] = check
            showCheck(check, setting?.value ?: isSelected)
            if (setting != null) view.setOnClickListener {
                setting.value = !setting.value
                showCheck(check, setting.value)
                AppSettings.settingsChanged = true
                action?.invoke()
            } else if (action != null) view.setOnClickListener { action() }
        } else if (action != null) {
            view.setOnClickListener { action() }
        }

        layout.addView(view)
        if (layout === attached) lastId = view.id
        return view
    }

    private fun showCheck(check: ImageView, on: Boolean) {
        loadAsset(check, if (on) "drawables/checkyes.png" else "drawables/checkno.png")
        check.isSelected = on
    }

    private fun loadAsset(view: ImageView, path: String) {
        context.assets.open(path).use { view.setImageBitmap(BitmapFactory.decodeStream(it)) }
    }

    private companion object {
        const val REFERENCE_RATIO = 2.056f
        const val TEXT = 1
        const val IMAGE = 2
        const val LINEAR = 3
        const val MENU_ITEM = 4
        const val CHECK = 5
        const val BUTTON = 6
        const val RESET = 7
        const val CONFIRM = 8
    }
}
