/*
 * Keeps default property sets as JSON text in companion constants. Each constant is a JSON object
 * that maps a property key to an entry whose fields (text, type, value, min, max, order,
 * condition, options) match Property and Property.Option. The scene and video sets share the
 * alignment, parallax, playback rate and wec_ color entries. The GIF, audio recording, environment
 * physics and alignment sets each hold one entry. The class has no instance state, so the
 * constants are read straight through PropertyList.
 */
package io.wallpaperengine.wedata

/**
 * Used to load a list of properties from JSON
 */
class PropertyList {
    /**
     * The constants are raw triple-quoted strings, so the JSON quotes need no escaping. A dollar
     * sign followed by a name or a brace would still be read as a Kotlin template, and nothing
     * checks that the JSON is valid until something parses it.
     */
    companion object {
        /**
         * Scene defaults: the four alignment position and free-transform entries and
         * alignmentorientation have condition "false" and no text. mobileparallax is a combo whose
         * options are 0 disabled, 1 gyro and 2 scroll, and the condition of mobileparallaxstrength
         * names mobileparallax.value. wec_brs, wec_con, wec_sa and wec_hue are sliders from 0 to
         * 100 that start at 50.0, the midpoint, and each has condition wec_e.value, where wec_e is
         * a bool defaulting to false.
         */
        val defaultSceneProperties: String = """{
    "alignmentposition" : {
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "condition" : "false",
        "order" : -100
    },
    "alignmentpositionlandscape" : {
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "condition" : "false",
        "order" : -100
    },
    "alignmentfreexform" : {
        "type" : "textinput",
        "value" : "",
        "condition" : "false"
    },
    "alignmentfreexformlandscape" : {
        "type" : "textinput",
        "value" : "",
        "condition" : "false"
    },
    "alignmentorientation" : {
        "type" : "combo",
        "value" : "portrait",
        "condition" : "false",
        "order" : -100
    },
    "alignmentfliph" : {
        "text" : "ui_browse_properties_alignment_flip_horizontally",
        "type" : "bool",
        "value" : false,
        "order" : 1
    },
    "mobileparallax" : {
        "text" : "ui_browse_properties_parallax",
        "type" : "combo",
        "value" : 0,
        "order" : 4,
        "options" : [{
            "label" : "ui_browse_properties_parallax_disabled",
            "value" : 0
        }, {
            "label" : "ui_browse_properties_parallax_gyro",
            "value" : 1
        }, {
            "label" : "ui_browse_properties_parallax_scroll",
            "value" : 2
        }]
    },
    "mobileparallaxstrength" : {
        "text" : "ui_browse_properties_parallax_strength",
        "type" : "slider",
        "value" : 100.0,
        "min" : 1.0,
        "max" : 200.0,
        "order" : 5,
        "condition" : "mobileparallax.value"
    },
    "rate" : {
        "text" : "ui_browse_properties_playback_rate",
        "type" : "slider",
        "value" : 100.0,
        "min" : 1.0,
        "max" : 200.0,
        "order" : 6
    },
    "wec_e" : {
        "text" : "ui_browse_properties_show_color_options",
        "type" : "bool",
        "value" : false,
        "order" : 10
    },
    "wec_brs" : {
        "text" : "ui_browse_properties_brightness",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 11,
        "condition" : "wec_e.value"
    },
    "wec_con" : {
        "text" : "ui_browse_properties_contrast",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 12,
        "condition" : "wec_e.value"
    },
    "wec_sa" : {
        "text" : "ui_browse_properties_saturation",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 13,
        "condition" : "wec_e.value"
    },
    "wec_hue" : {
        "text" : "ui_browse_properties_hue_shift",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 14,
        "condition" : "wec_e.value"
    }
}"""

        /**
         * Video defaults repeat the scene entries except alignmentorientation and add two more.
         * The first is alignment, a combo with order 2147483647 (Int.MAX_VALUE, the highest order
         * in any set here) and options 0 cover, 1 fill and 2 free. The second is schemecolor, a
         * color whose value is the string "0 0 0". Both rate and mobileparallaxstrength are
         * sliders from 1.0 to 200.0 that start at 100.0.
         */
        val defaultVideoProperties: String = """{
    "alignmentposition" : {
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "condition" : "false",
        "order" : -100
    },
    "alignmentpositionlandscape" : {
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "condition" : "false",
        "order" : -100
    },
    "alignmentfreexform" : {
        "type" : "textinput",
        "value" : "",
        "condition" : "false"
    },
    "alignmentfreexformlandscape" : {
        "type" : "textinput",
        "value" : "",
        "condition" : "false"
    },
    "alignmentfliph" : {
        "text" : "ui_browse_properties_alignment_flip_horizontally",
        "type" : "bool",
        "value" : false,
        "order" : 1
    },
    "alignment" : {
        "text" : "ui_browse_properties_alignment",
        "type" : "combo",
        "value" : 0,
        "order" : 2147483647,
        "options" : [{
            "label" : "ui_browse_properties_alignment_cover",
            "value" : 0
        }, {
            "label" : "ui_browse_properties_alignment_fill",
            "value" : 1
        }, {
            "label" : "ui_browse_properties_alignment_free",
            "value" : 2
        }]
    },
    "mobileparallax" : {
        "text" : "ui_browse_properties_parallax",
        "type" : "combo",
        "value" : 0,
        "order" : 4,
        "options" : [{
            "label" : "ui_browse_properties_parallax_disabled",
            "value" : 0
        }, {
            "label" : "ui_browse_properties_parallax_gyro",
            "value" : 1
        }, {
            "label" : "ui_browse_properties_parallax_scroll",
            "value" : 2
        }]
    },
    "mobileparallaxstrength" : {
        "text" : "ui_browse_properties_parallax_strength",
        "type" : "slider",
        "value" : 100.0,
        "min" : 1.0,
        "max" : 200.0,
        "order" : 5,
        "condition" : "mobileparallax.value"
    },
    "rate" : {
        "text" : "ui_browse_properties_playback_rate",
        "type" : "slider",
        "value" : 100.0,
        "min" : 1.0,
        "max" : 200.0,
        "order" : 6
    },
    "schemecolor" : {
        "text" : "ui_browse_properties_background_color",
        "type" : "color",
        "value" : "0 0 0",
        "order" : 7
    },
    "wec_e" : {
        "text" : "ui_browse_properties_show_color_options",
        "type" : "bool",
        "value" : false,
        "order" : 10
    },
    "wec_brs" : {
        "text" : "ui_browse_properties_brightness",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 11,
        "condition" : "wec_e.value"
    },
    "wec_con" : {
        "text" : "ui_browse_properties_contrast",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 12,
        "condition" : "wec_e.value"
    },
    "wec_sa" : {
        "text" : "ui_browse_properties_saturation",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 13,
        "condition" : "wec_e.value"
    },
    "wec_hue" : {
        "text" : "ui_browse_properties_hue_shift",
        "type" : "slider",
        "value" : 50.0,
        "min" : 0.0,
        "max" : 100.0,
        "order" : 14,
        "condition" : "wec_e.value"
    }
}"""

        /**
         * The GIF defaults hold a single bool, pixelartoptimization, which is off by default and
         * has order 2.
         */
        val defaultGIFProperties: String = """{
    "pixelartoptimization" : {
        "text" : "ui_browse_properties_pixel_art_optimization",
        "type" : "bool",
        "value" : false,
        "order" : 2
    }
}"""

        /**
         * A single audioprocessing bool that starts true, also with order 2.
         */
        val audioRecordingProperties: String = """{
    "audioprocessing" : {
        "text" : "ui_browse_properties_audio_recording",
        "type" : "bool",
        "value" : true,
        "order" : 2
    }
}"""

        /**
         * A single mobilemotionresponse bool that starts true but has no text and condition
         * "false", like the scene alignment entries.
         */
        val environmentPhysicsProperties: String = """{
    "mobilemotionresponse" : {
        "type" : "bool",
        "value" : true,
        "condition" : "false",
        "order" : 2
    }
}"""

        /**
         * Holds only the alignment combo, which matches the video set's entry in text, default 0
         * and order, except that the free option's value is 4 here instead of 2. The stored value
         * for free therefore depends on which set supplied the entry.
         */
        val alignmentModes: String = """{
    "alignment" : {
        "text" : "ui_browse_properties_alignment",
        "type" : "combo",
        "value" : 0,
        "order" : 2147483647,
        "options" : [{
            "label" : "ui_browse_properties_alignment_cover",
            "value" : 0
        }, {
            "label" : "ui_browse_properties_alignment_fill",
            "value" : 1
        }, {
            "label" : "ui_browse_properties_alignment_free",
            "value" : 4
        }]
    }
}"""
    }
}
