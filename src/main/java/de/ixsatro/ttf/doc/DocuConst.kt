/*
 * Holds the app's documentation as one fixed, ordered table of 280 entries. Each entry pairs an
 * outline number with a string resource for its text, and some also carry images, each with a
 * drawable and a caption string. Nothing here computes or changes state: the table is built once
 * when the object is first used, and other code reads it through the single property. Both the
 * text resources and the images are numbered in the same order as the entries appear, from
 * doc_text_0 to doc_text_279 and from image 1 to image 55.
 */
package de.ixsatro.ttf.doc

import de.ixsatro.ttf.R

/**
 * A singleton holds the table, so every reader shares the same array instance. Because the
 * property is a plain Array, its slots can be reassigned by any caller, so readers should treat it
 * as read-only.
 */
object DocuConst {
    /**
     * Each IntArray is an outline position of one to six levels, and a 0 fills a level that is
     * skipped: [2, 1, 0, 1] sits under 2.1 with the third level left empty. The entries are listed
     * in ascending order when the arrays are compared element by element, with a prefix such as
     * [2, 6] placed before its extensions such as [2, 6, 0, 0, 0, 1]. Six-level entries that
     * follow a heading continue that heading's count past its images. For example, [2, 2] carries
     * images 3, 4 and 5, three in all, so the next entry ends in 4, while [2, 3] has no image and
     * the next one ends in 1.
     */
    val docContent: Array<DocItem> = arrayOf(
        DocItem(
            intArrayOf(1),
            R.string.doc_text_0
        ),
        DocItem(
            intArrayOf(1, 0, 0, 0, 0, 1),
            R.string.doc_text_1
        ),
        DocItem(
            intArrayOf(1, 0, 0, 0, 0, 2),
            R.string.doc_text_2
        ),
        DocItem(
            intArrayOf(1, 1),
            R.string.doc_text_3
        ),
        DocItem(
            intArrayOf(1, 1, 0, 0, 0, 1),
            R.string.doc_text_4
        ),
        DocItem(
            intArrayOf(1, 2),
            R.string.doc_text_5
        ),
        DocItem(
            intArrayOf(1, 2, 0, 0, 0, 1),
            R.string.doc_text_6
        ),
        DocItem(
            intArrayOf(2),
            R.string.doc_text_7
        ),
        DocItem(
            intArrayOf(2, 1),
            R.string.doc_text_8,
            arrayOf(
                DocImg(1, R.drawable.doc_img_1, R.string.doc_caption_1),
            )
        ),
        DocItem(
            intArrayOf(2, 1, 0, 0, 0, 2),
            R.string.doc_text_9
        ),
        DocItem(
            intArrayOf(2, 1, 0, 1),
            R.string.doc_text_10,
            arrayOf(DocImg(2, R.drawable.doc_img_2, R.string.doc_caption_2))
        ),
        DocItem(
            intArrayOf(2, 1, 0, 1, 0, 2),
            R.string.doc_text_11
        ),
        DocItem(
            intArrayOf(2, 1, 0, 1, 0, 3),
            R.string.doc_text_12
        ),
        DocItem(
            intArrayOf(2, 1, 0, 2),
            R.string.doc_text_13
        ),
        DocItem(
            intArrayOf(2, 1, 0, 2, 0, 1),
            R.string.doc_text_14
        ),
        DocItem(
            intArrayOf(2, 2),
            R.string.doc_text_15,
            arrayOf(
                DocImg(3, R.drawable.doc_img_3, R.string.doc_caption_3),
                DocImg(4, R.drawable.doc_img_4, R.string.doc_caption_4),
                DocImg(5, R.drawable.doc_img_5, R.string.doc_caption_5),
            )
        ),
        DocItem(
            intArrayOf(2, 2, 0, 0, 0, 4),
            R.string.doc_text_16
        ),
        DocItem(
            intArrayOf(2, 2, 0, 1),
            R.string.doc_text_17
        ),
        DocItem(
            intArrayOf(2, 2, 0, 1, 0, 1),
            R.string.doc_text_18
        ),
        DocItem(
            intArrayOf(2, 2, 0, 1, 0, 2),
            R.string.doc_text_19
        ),
        DocItem(
            intArrayOf(2, 2, 0, 2),
            R.string.doc_text_20
        ),
        DocItem(
            intArrayOf(2, 2, 0, 2, 0, 1),
            R.string.doc_text_21
        ),
        DocItem(
            intArrayOf(2, 3),
            R.string.doc_text_22
        ),
        DocItem(
            intArrayOf(2, 3, 0, 0, 0, 1),
            R.string.doc_text_23
        ),
        DocItem(
            intArrayOf(2, 4),
            R.string.doc_text_24,
            arrayOf(DocImg(6, R.drawable.doc_img_6, R.string.doc_caption_6))
        ),
        DocItem(
            intArrayOf(2, 4, 0, 0, 0, 2),
            R.string.doc_text_25
        ),
        DocItem(
            intArrayOf(2, 5),
            R.string.doc_text_26
        ),
        DocItem(
            intArrayOf(2, 5, 0, 0, 0, 1),
            R.string.doc_text_27
        ),
        DocItem(
            intArrayOf(2, 5, 1),
            R.string.doc_text_28,
            arrayOf(DocImg(7, R.drawable.doc_img_7, R.string.doc_caption_7))
        ),
        DocItem(
            intArrayOf(2, 5, 1, 0, 0, 2),
            R.string.doc_text_29
        ),
        DocItem(
            intArrayOf(2, 5, 1, 0, 0, 3),
            R.string.doc_text_30
        ),
        DocItem(
            intArrayOf(2, 5, 1, 0, 0, 4),
            R.string.doc_text_31
        ),
        DocItem(
            intArrayOf(2, 5, 1, 0, 0, 5),
            R.string.doc_text_32
        ),
        DocItem(
            intArrayOf(2, 5, 2),
            R.string.doc_text_33,
            arrayOf(DocImg(8, R.drawable.doc_img_8, R.string.doc_caption_8))
        ),
        DocItem(
            intArrayOf(2, 5, 2, 0, 0, 2),
            R.string.doc_text_34
        ),
        DocItem(
            intArrayOf(2, 5, 3),
            R.string.doc_text_35,
            arrayOf(DocImg(9, R.drawable.doc_img_9, R.string.doc_caption_9))
        ),
        DocItem(
            intArrayOf(2, 5, 3, 0, 0, 2),
            R.string.doc_text_36
        ),
        DocItem(
            intArrayOf(2, 5, 3, 0, 0, 3),
            R.string.doc_text_37
        ),
        DocItem(
            intArrayOf(2, 5, 3, 0, 0, 4),
            R.string.doc_text_38
        ),
        DocItem(
            intArrayOf(2, 5, 4),
            R.string.doc_text_39,
            arrayOf(DocImg(10, R.drawable.doc_img_10, R.string.doc_caption_10))
        ),
        DocItem(
            intArrayOf(2, 5, 4, 0, 0, 2),
            R.string.doc_text_40
        ),
        DocItem(
            intArrayOf(2, 5, 5),
            R.string.doc_text_41,
            arrayOf(
                DocImg(11, R.drawable.doc_img_11, R.string.doc_caption_11),
                DocImg(12, R.drawable.doc_img_12, R.string.doc_caption_12),
            )
        ),
        DocItem(
            intArrayOf(2, 5, 5, 0, 0, 3),
            R.string.doc_text_42
        ),
        DocItem(
            intArrayOf(2, 5, 6),
            R.string.doc_text_43
        ),
        DocItem(
            intArrayOf(2, 5, 6, 0, 0, 1),
            R.string.doc_text_44
        ),
        DocItem(
            intArrayOf(2, 6),
            R.string.doc_text_45
        ),
        DocItem(
            intArrayOf(2, 6, 0, 0, 0, 1),
            R.string.doc_text_46
        ),
        DocItem(
            intArrayOf(2, 6, 0, 1),
            R.string.doc_text_47
        ),
        DocItem(
            intArrayOf(2, 6, 0, 1, 0, 1),
            R.string.doc_text_48
        ),
        DocItem(
            intArrayOf(2, 6, 0, 1, 0, 2),
            R.string.doc_text_49
        ),
        DocItem(
            intArrayOf(2, 6, 0, 1, 0, 3),
            R.string.doc_text_50
        ),
        DocItem(
            intArrayOf(2, 6, 1),
            R.string.doc_text_51,
            arrayOf(
                DocImg(13, R.drawable.doc_img_13, R.string.doc_caption_13),
                DocImg(14, R.drawable.doc_img_14, R.string.doc_caption_14),
                DocImg(15, R.drawable.doc_img_15, R.string.doc_caption_15),
            )
        ),
        DocItem(
            intArrayOf(2, 6, 1, 0, 0, 4),
            R.string.doc_text_52
        ),
        DocItem(
            intArrayOf(2, 6, 1, 1),
            R.string.doc_text_53
        ),
        DocItem(
            intArrayOf(2, 6, 1, 1, 0, 1),
            R.string.doc_text_54
        ),
        DocItem(
            intArrayOf(2, 6, 1, 2),
            R.string.doc_text_55
        ),
        DocItem(
            intArrayOf(2, 6, 1, 2, 0, 1),
            R.string.doc_text_56
        ),
        DocItem(
            intArrayOf(2, 6, 1, 3),
            R.string.doc_text_57
        ),
        DocItem(
            intArrayOf(2, 6, 1, 3, 0, 1),
            R.string.doc_text_58
        ),
        DocItem(
            intArrayOf(2, 6, 1, 4),
            R.string.doc_text_59
        ),
        DocItem(
            intArrayOf(2, 6, 1, 4, 0, 1),
            R.string.doc_text_60
        ),
        DocItem(
            intArrayOf(2, 6, 1, 4, 0, 2),
            R.string.doc_text_61
        ),
        DocItem(
            intArrayOf(2, 6, 1, 5),
            R.string.doc_text_62
        ),
        DocItem(
            intArrayOf(2, 6, 1, 5, 0, 1),
            R.string.doc_text_63
        ),
        DocItem(
            intArrayOf(2, 6, 2),
            R.string.doc_text_64,
            arrayOf(
                DocImg(16, R.drawable.doc_img_16, R.string.doc_caption_16),
            )
        ),
        DocItem(
            intArrayOf(2, 6, 2, 0, 0, 2),
            R.string.doc_text_65
        ),
        DocItem(
            intArrayOf(2, 6, 2, 1),
            R.string.doc_text_66
        ),
        DocItem(
            intArrayOf(2, 6, 2, 1, 0, 1),
            R.string.doc_text_67
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2),
            R.string.doc_text_68
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 0, 1),
            R.string.doc_text_69
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 0, 2),
            R.string.doc_text_70
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 1),
            R.string.doc_text_71
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 1, 1),
            R.string.doc_text_72
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 2),
            R.string.doc_text_73
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 2, 1),
            R.string.doc_text_74
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 3),
            R.string.doc_text_75
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 3, 1),
            R.string.doc_text_76
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 3, 2),
            R.string.doc_text_77
        ),
        DocItem(
            intArrayOf(2, 6, 2, 2, 3, 3),
            R.string.doc_text_78
        ),
        DocItem(
            intArrayOf(2, 6, 2, 3),
            R.string.doc_text_79
        ),
        DocItem(
            intArrayOf(2, 6, 2, 3, 0, 1),
            R.string.doc_text_80
        ),
        DocItem(
            intArrayOf(2, 6, 2, 4),
            R.string.doc_text_81
        ),
        DocItem(
            intArrayOf(2, 6, 2, 4, 0, 1),
            R.string.doc_text_82
        ),
        DocItem(
            intArrayOf(2, 6, 2, 4, 0, 2),
            R.string.doc_text_83
        ),
        DocItem(
            intArrayOf(2, 6, 2, 5),
            R.string.doc_text_84
        ),
        DocItem(
            intArrayOf(2, 6, 2, 5, 0, 1),
            R.string.doc_text_85
        ),
        DocItem(
            intArrayOf(2, 6, 2, 6),
            R.string.doc_text_86
        ),
        DocItem(
            intArrayOf(2, 6, 2, 6, 0, 1),
            R.string.doc_text_87
        ),
        DocItem(
            intArrayOf(2, 6, 2, 7),
            R.string.doc_text_88
        ),
        DocItem(
            intArrayOf(2, 6, 2, 7, 0, 1),
            R.string.doc_text_89
        ),
        DocItem(
            intArrayOf(2, 6, 2, 8),
            R.string.doc_text_90
        ),
        DocItem(
            intArrayOf(2, 6, 2, 8, 0, 1),
            R.string.doc_text_91
        ),
        DocItem(
            intArrayOf(2, 6, 3),
            R.string.doc_text_92,
            arrayOf(
                DocImg(17, R.drawable.doc_img_17, R.string.doc_caption_17),
                DocImg(18, R.drawable.doc_img_18, R.string.doc_caption_18),
            )
        ),
        DocItem(
            intArrayOf(2, 6, 3, 0, 0, 3),
            R.string.doc_text_93
        ),
        DocItem(
            intArrayOf(2, 6, 3, 0, 0, 4),
            R.string.doc_text_94
        ),
        DocItem(
            intArrayOf(2, 6, 4),
            R.string.doc_text_95
        ),
        DocItem(
            intArrayOf(2, 6, 4, 0, 0, 1),
            R.string.doc_text_96
        ),
        DocItem(
            intArrayOf(2, 6, 4, 0, 0, 2),
            R.string.doc_text_97
        ),
        DocItem(
            intArrayOf(2, 6, 4, 0, 0, 3),
            R.string.doc_text_98
        ),
        DocItem(
            intArrayOf(2, 6, 5),
            R.string.doc_text_99,
            arrayOf(
                DocImg(19, R.drawable.doc_img_19, R.string.doc_caption_19),
                DocImg(20, R.drawable.doc_img_20, R.string.doc_caption_20),
            )
        ),
        DocItem(
            intArrayOf(2, 6, 5, 0, 0, 3),
            R.string.doc_text_100
        ),
        DocItem(
            intArrayOf(2, 6, 5, 0, 0, 4),
            R.string.doc_text_101,
        ),
        DocItem(
            intArrayOf(2, 6, 5, 0, 0, 5),
            R.string.doc_text_102,
        ),
        DocItem(
            intArrayOf(2, 6, 5, 0, 0, 6),
            R.string.doc_text_103,
        ),
        DocItem(
            intArrayOf(2, 6, 5, 0, 0, 7),
            R.string.doc_text_104,
        ),
        DocItem(
            intArrayOf(2, 6, 5, 0, 0, 8),
            R.string.doc_text_105,
        ),
        DocItem(
            intArrayOf(2, 6, 5, 1),
            R.string.doc_text_106
        ),
        DocItem(
            intArrayOf(2, 6, 5, 1, 0, 1),
            R.string.doc_text_107
        ),
        DocItem(
            intArrayOf(2, 6, 5, 1, 0, 2),
            R.string.doc_text_108
        ),
        DocItem(
            intArrayOf(2, 7),
            R.string.doc_text_109,
            arrayOf(DocImg(21, R.drawable.doc_img_21, R.string.doc_caption_21))
        ),
        DocItem(
            intArrayOf(2, 7, 0, 0, 0, 2),
            R.string.doc_text_110
        ),
        DocItem(
            intArrayOf(2, 7, 0, 0, 0, 3),
            R.string.doc_text_111
        ),
        DocItem(
            intArrayOf(2, 7, 0, 0, 0, 4),
            R.string.doc_text_112
        ),
        DocItem(
            intArrayOf(2, 7, 0, 0, 0, 5),
            R.string.doc_text_113
        ),
        DocItem(
            intArrayOf(2, 7, 1),
            R.string.doc_text_114,
            arrayOf(
                DocImg(22, R.drawable.doc_img_22, R.string.doc_caption_22),
                DocImg(23, R.drawable.doc_img_23, R.string.doc_caption_23),
            )
        ),
        DocItem(
            intArrayOf(2, 7, 1, 0, 0, 3),
            R.string.doc_text_115
        ),
        DocItem(
            intArrayOf(2, 7, 1, 0, 0, 4),
            R.string.doc_text_116
        ),
        DocItem(
            intArrayOf(2, 7, 2),
            R.string.doc_text_117,
            arrayOf(DocImg(24, R.drawable.doc_img_24, R.string.doc_caption_24))
        ),
        DocItem(
            intArrayOf(2, 7, 2, 0, 0, 2),
            R.string.doc_text_118
        ),
        DocItem(
            intArrayOf(2, 8),
            R.string.doc_text_119,
            arrayOf(DocImg(25, R.drawable.doc_img_25, R.string.doc_caption_25))
        ),
        DocItem(
            intArrayOf(2, 8, 0, 0, 0, 2),
            R.string.doc_text_120
        ),
        DocItem(
            intArrayOf(2, 8, 0, 0, 0, 3),
            R.string.doc_text_121
        ),
        DocItem(
            intArrayOf(2, 8, 1),
            R.string.doc_text_122,
            arrayOf(DocImg(26, R.drawable.doc_img_26, R.string.doc_caption_26))
        ),
        DocItem(
            intArrayOf(2, 8, 1, 0, 0, 2),
            R.string.doc_text_123
        ),
        DocItem(
            intArrayOf(2, 8, 1, 0, 0, 3),
            R.string.doc_text_124
        ),
        DocItem(
            intArrayOf(2, 8, 2),
            R.string.doc_text_125,
            arrayOf(
                DocImg(27, R.drawable.doc_img_27, R.string.doc_caption_27),
                DocImg(28, R.drawable.doc_img_28, R.string.doc_caption_28),
            )
        ),
        DocItem(
            intArrayOf(2, 8, 2, 0, 0, 3),
            R.string.doc_text_126
        ),
        DocItem(
            intArrayOf(2, 8, 2, 0, 0, 4),
            R.string.doc_text_127
        ),
        DocItem(
            intArrayOf(2, 8, 2, 0, 0, 5),
            R.string.doc_text_128
        ),
        DocItem(
            intArrayOf(2, 8, 3),
            R.string.doc_text_129
        ),
        DocItem(
            intArrayOf(2, 8, 3, 0, 0, 1),
            R.string.doc_text_130
        ),
        DocItem(
            intArrayOf(2, 8, 3, 0, 0, 2),
            R.string.doc_text_131
        ),
        DocItem(
            intArrayOf(2, 8, 3, 0, 0, 3),
            R.string.doc_text_132
        ),
        DocItem(
            intArrayOf(2, 8, 3, 0, 0, 4),
            R.string.doc_text_133
        ),
        DocItem(
            intArrayOf(2, 8, 4),
            R.string.doc_text_134
        ),
        DocItem(
            intArrayOf(2, 8, 4, 0, 0, 1),
            R.string.doc_text_135
        ),
        DocItem(
            intArrayOf(2, 9),
            R.string.doc_text_136
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 1),
            R.string.doc_text_137
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 2),
            R.string.doc_text_138
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 3),
            R.string.doc_text_139
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 4),
            R.string.doc_text_140
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 5),
            R.string.doc_text_141
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 6),
            R.string.doc_text_142
        ),
        DocItem(
            intArrayOf(2, 9, 0, 0, 0, 7),
            R.string.doc_text_143
        ),
        DocItem(
            intArrayOf(2, 9, 0, 1),
            R.string.doc_text_144
        ),
        DocItem(
            intArrayOf(2, 9, 0, 1, 0, 1),
            R.string.doc_text_145
        ),
        DocItem(
            intArrayOf(2, 9, 0, 2),
            R.string.doc_text_146
        ),
        DocItem(
            intArrayOf(2, 9, 0, 2, 0, 1),
            R.string.doc_text_147
        ),
        DocItem(
            intArrayOf(2, 9, 1),
            R.string.doc_text_148
        ),
        DocItem(
            intArrayOf(2, 9, 1, 0, 0, 1),
            R.string.doc_text_149
        ),
        DocItem(
            intArrayOf(2, 9, 1, 1),
            R.string.doc_text_150
        ),
        DocItem(
            intArrayOf(2, 9, 1, 1, 0, 1),
            R.string.doc_text_151
        ),
        DocItem(
            intArrayOf(2, 9, 1, 2),
            R.string.doc_text_152
        ),
        DocItem(
            intArrayOf(2, 9, 1, 2, 0, 1),
            R.string.doc_text_153
        ),
        DocItem(
            intArrayOf(2, 9, 2),
            R.string.doc_text_154
        ),
        DocItem(
            intArrayOf(2, 9, 2, 0, 0, 1),
            R.string.doc_text_155
        ),
        DocItem(
            intArrayOf(2, 9, 2, 1),
            R.string.doc_text_156
        ),
        DocItem(
            intArrayOf(2, 9, 2, 1, 0, 1),
            R.string.doc_text_157
        ),
        DocItem(
            intArrayOf(2, 9, 3),
            R.string.doc_text_158
        ),
        DocItem(
            intArrayOf(2, 9, 3, 0, 0, 1),
            R.string.doc_text_159
        ),
        DocItem(
            intArrayOf(2, 9, 3, 1),
            R.string.doc_text_160
        ),
        DocItem(
            intArrayOf(2, 9, 3, 1, 0, 1),
            R.string.doc_text_161
        ),
        DocItem(
            intArrayOf(2, 9, 3, 2),
            R.string.doc_text_162
        ),
        DocItem(
            intArrayOf(2, 9, 3, 2, 0, 1),
            R.string.doc_text_163
        ),
        DocItem(
            intArrayOf(2, 9, 4),
            R.string.doc_text_164
        ),
        DocItem(
            intArrayOf(2, 9, 4, 0, 0, 1),
            R.string.doc_text_165
        ),
        DocItem(
            intArrayOf(2, 9, 4, 1),
            R.string.doc_text_166
        ),
        DocItem(
            intArrayOf(2, 9, 4, 1, 0, 1),
            R.string.doc_text_167
        ),
        DocItem(
            intArrayOf(2, 9, 4, 2),
            R.string.doc_text_168
        ),
        DocItem(
            intArrayOf(2, 9, 4, 2, 0, 1),
            R.string.doc_text_169
        ),
        DocItem(
            intArrayOf(2, 9, 5),
            R.string.doc_text_170
        ),
        DocItem(
            intArrayOf(2, 9, 5, 0, 0, 1),
            R.string.doc_text_171
        ),
        DocItem(
            intArrayOf(2, 9, 5, 1),
            R.string.doc_text_172
        ),
        DocItem(
            intArrayOf(2, 9, 5, 1, 0, 1),
            R.string.doc_text_173
        ),
        DocItem(
            intArrayOf(2, 9, 6),
            R.string.doc_text_174
        ),
        DocItem(
            intArrayOf(2, 9, 6, 0, 0, 1),
            R.string.doc_text_175
        ),
        DocItem(
            intArrayOf(2, 9, 6, 1),
            R.string.doc_text_176
        ),
        DocItem(
            intArrayOf(2, 9, 6, 1, 0, 1),
            R.string.doc_text_177
        ),
        DocItem(
            intArrayOf(3),
            R.string.doc_text_178
        ),
        DocItem(
            intArrayOf(3, 0, 0, 0, 0, 1),
            R.string.doc_text_179
        ),
        DocItem(
            intArrayOf(3, 0, 0, 0, 0, 2),
            R.string.doc_text_180
        ),
        DocItem(
            intArrayOf(3, 1),
            R.string.doc_text_181,
            arrayOf(
                DocImg(29, R.drawable.doc_img_29, R.string.doc_caption_29),
                DocImg(30, R.drawable.doc_img_30, R.string.doc_caption_30),
            )
        ),
        DocItem(
            intArrayOf(3, 1, 0, 0, 0, 3),
            R.string.doc_text_182
        ),
        DocItem(
            intArrayOf(3, 1, 0, 0, 0, 4),
            R.string.doc_text_183
        ),
        DocItem(
            intArrayOf(3, 1, 0, 0, 0, 5),
            R.string.doc_text_184
        ),
        DocItem(
            intArrayOf(3, 2),
            R.string.doc_text_185,
            arrayOf(
                DocImg(31, R.drawable.doc_img_31, R.string.doc_caption_31),
                DocImg(32, R.drawable.doc_img_32, R.string.doc_caption_32),
                DocImg(33, R.drawable.doc_img_33, R.string.doc_caption_33),
            )
        ),
        DocItem(
            intArrayOf(3, 2, 0, 0, 0, 4),
            R.string.doc_text_186
        ),
        DocItem(
            intArrayOf(3, 2, 0, 0, 0, 5),
            R.string.doc_text_187
        ),
        DocItem(
            intArrayOf(3, 2, 0, 0, 0, 6),
            R.string.doc_text_188
        ),
        DocItem(
            intArrayOf(4),
            R.string.doc_text_189,
            arrayOf(DocImg(34, R.drawable.doc_img_34, R.string.doc_caption_34))
        ),
        DocItem(
            intArrayOf(4, 0, 0, 0, 0, 2),
            R.string.doc_text_190
        ),
        DocItem(
            intArrayOf(4, 1),
            R.string.doc_text_191
        ),
        DocItem(
            intArrayOf(4, 1, 0, 0, 0, 1),
            R.string.doc_text_192
        ),
        DocItem(
            intArrayOf(4, 1, 1),
            R.string.doc_text_193
        ),
        DocItem(
            intArrayOf(4, 1, 1, 0, 0, 1),
            R.string.doc_text_194
        ),
        DocItem(
            intArrayOf(4, 2),
            R.string.doc_text_195
        ),
        DocItem(
            intArrayOf(4, 2, 0, 0, 0, 1),
            R.string.doc_text_196
        ),
        DocItem(
            intArrayOf(4, 2, 0, 1),
            R.string.doc_text_197
        ),
        DocItem(
            intArrayOf(4, 2, 0, 1, 0, 1),
            R.string.doc_text_198
        ),
        DocItem(
            intArrayOf(4, 2, 0, 2),
            R.string.doc_text_199
        ),
        DocItem(
            intArrayOf(4, 2, 0, 2, 0, 1),
            R.string.doc_text_200
        ),
        DocItem(
            intArrayOf(4, 2, 0, 3),
            R.string.doc_text_201
        ),
        DocItem(
            intArrayOf(4, 2, 0, 3, 0, 1),
            R.string.doc_text_202
        ),
        DocItem(
            intArrayOf(4, 2, 0, 4),
            R.string.doc_text_203
        ),
        DocItem(
            intArrayOf(4, 2, 0, 4, 0, 1),
            R.string.doc_text_204
        ),
        DocItem(
            intArrayOf(4, 2, 0, 5),
            R.string.doc_text_205
        ),
        DocItem(
            intArrayOf(4, 2, 0, 5, 0, 1),
            R.string.doc_text_206
        ),
        DocItem(
            intArrayOf(4, 2, 0, 6),
            R.string.doc_text_207
        ),
        DocItem(
            intArrayOf(4, 2, 0, 6, 0, 1),
            R.string.doc_text_208
        ),
        DocItem(
            intArrayOf(4, 2, 0, 7),
            R.string.doc_text_209
        ),
        DocItem(
            intArrayOf(4, 2, 0, 7, 0, 1),
            R.string.doc_text_210
        ),
        DocItem(
            intArrayOf(4, 2, 0, 8),
            R.string.doc_text_211
        ),
        DocItem(
            intArrayOf(4, 2, 0, 8, 0, 1),
            R.string.doc_text_212
        ),
        DocItem(
            intArrayOf(4, 2, 0, 9),
            R.string.doc_text_213
        ),
        DocItem(
            intArrayOf(4, 2, 0, 9, 0, 1),
            R.string.doc_text_214
        ),
        DocItem(
            intArrayOf(4, 3),
            R.string.doc_text_215
        ),
        DocItem(
            intArrayOf(4, 3, 0, 0, 0, 1),
            R.string.doc_text_216
        ),
        DocItem(
            intArrayOf(4, 4),
            R.string.doc_text_217,
            arrayOf(
                DocImg(35, R.drawable.doc_img_35, R.string.doc_caption_35),
                DocImg(36, R.drawable.doc_img_36, R.string.doc_caption_36),
                DocImg(37, R.drawable.doc_img_37, R.string.doc_caption_37),
            )
        ),
        DocItem(
            intArrayOf(4, 4, 0, 0, 0, 4),
            R.string.doc_text_218
        ),
        DocItem(
            intArrayOf(5),
            R.string.doc_text_219
        ),
        DocItem(
            intArrayOf(5, 0, 0, 0, 0, 1),
            R.string.doc_text_220
        ),
        DocItem(
            intArrayOf(5, 1),
            R.string.doc_text_221,
            arrayOf(DocImg(38, R.drawable.doc_img_38, R.string.doc_caption_38))
        ),
        DocItem(
            intArrayOf(5, 1, 0, 0, 0, 2),
            R.string.doc_text_222
        ),
        DocItem(
            intArrayOf(5, 1, 0, 0, 0, 3),
            R.string.doc_text_223
        ),
        DocItem(
            intArrayOf(5, 1, 0, 0, 0, 4),
            R.string.doc_text_224
        ),
        DocItem(
            intArrayOf(5, 2),
            R.string.doc_text_225,
            arrayOf(DocImg(39, R.drawable.doc_img_39, R.string.doc_caption_39))
        ),
        DocItem(
            intArrayOf(5, 2, 0, 0, 0, 2),
            R.string.doc_text_226
        ),
        DocItem(
            intArrayOf(5, 2, 0, 0, 0, 3),
            R.string.doc_text_227
        ),
        DocItem(
            intArrayOf(5, 3),
            R.string.doc_text_228,
            arrayOf(DocImg(40, R.drawable.doc_img_40, R.string.doc_caption_40))
        ),
        DocItem(
            intArrayOf(5, 3, 0, 0, 0, 2),
            R.string.doc_text_229
        ),
        DocItem(
            intArrayOf(5, 3, 0, 0, 0, 3),
            R.string.doc_text_230
        ),
        DocItem(
            intArrayOf(6),
            R.string.doc_text_231,
            arrayOf(DocImg(41, R.drawable.doc_img_41, R.string.doc_caption_41))
        ),
        DocItem(
            intArrayOf(6, 0, 0, 0, 0, 2),
            R.string.doc_text_232
        ),
        DocItem(
            intArrayOf(6, 1),
            R.string.doc_text_233
        ),
        DocItem(
            intArrayOf(6, 1, 0, 0, 0, 1),
            R.string.doc_text_234
        ),
        DocItem(
            intArrayOf(6, 2),
            R.string.doc_text_235,
            arrayOf(
                DocImg(42, R.drawable.doc_img_42, R.string.doc_caption_42),
                DocImg(43, R.drawable.doc_img_43, R.string.doc_caption_43),
                DocImg(44, R.drawable.doc_img_44, R.string.doc_caption_44),
                DocImg(45, R.drawable.doc_img_45, R.string.doc_caption_45),
            )
        ),
        DocItem(
            intArrayOf(6, 2, 0, 0, 0, 5),
            R.string.doc_text_236
        ),
        DocItem(
            intArrayOf(6, 2, 0, 0, 0, 6),
            R.string.doc_text_237
        ),
        DocItem(
            intArrayOf(6, 2, 0, 0, 0, 7),
            R.string.doc_text_238
        ),
        DocItem(
            intArrayOf(6, 2, 0, 0, 0, 8),
            R.string.doc_text_239
        ),
        DocItem(
            intArrayOf(6, 2, 0, 0, 0, 9),
            R.string.doc_text_240
        ),
        DocItem(
            intArrayOf(6, 2, 0, 0, 0, 10),
            R.string.doc_text_241
        ),
        DocItem(
            intArrayOf(6, 3),
            R.string.doc_text_242
        ),
        DocItem(
            intArrayOf(6, 3, 0, 0, 0, 1),
            R.string.doc_text_243
        ),
        DocItem(
            intArrayOf(6, 4),
            R.string.doc_text_244,
            arrayOf(
                DocImg(46, R.drawable.doc_img_46, R.string.doc_caption_46),
                DocImg(47, R.drawable.doc_img_47, R.string.doc_caption_47),
                DocImg(48, R.drawable.doc_img_48, R.string.doc_caption_48),
            )
        ),
        DocItem(
            intArrayOf(6, 4, 0, 0, 0, 4),
            R.string.doc_text_245
        ),
        DocItem(
            intArrayOf(6, 4, 0, 0, 0, 5),
            R.string.doc_text_246
        ),
        DocItem(
            intArrayOf(6, 5),
            R.string.doc_text_247,
            arrayOf(DocImg(49, R.drawable.doc_img_49, R.string.doc_caption_49))
        ),
        DocItem(
            intArrayOf(6, 5, 0, 0, 0, 2),
            R.string.doc_text_248
        ),
        DocItem(
            intArrayOf(6, 6),
            R.string.doc_text_249
        ),
        DocItem(
            intArrayOf(6, 6, 0, 0, 0, 1),
            R.string.doc_text_250
        ),
        DocItem(
            intArrayOf(6, 7),
            R.string.doc_text_251
        ),
        DocItem(
            intArrayOf(6, 7, 0, 0, 0, 1),
            R.string.doc_text_252
        ),
        DocItem(
            intArrayOf(6, 8),
            R.string.doc_text_253
        ),
        DocItem(
            intArrayOf(6, 8, 0, 0, 0, 1),
            R.string.doc_text_254
        ),
        DocItem(
            intArrayOf(7),
            R.string.doc_text_255,
            arrayOf(
                DocImg(50, R.drawable.doc_img_50, R.string.doc_caption_50),
                DocImg(51, R.drawable.doc_img_51, R.string.doc_caption_51),
            )
        ),
        DocItem(
            intArrayOf(7, 0, 0, 0, 0, 3),
            R.string.doc_text_256
        ),
        DocItem(
            intArrayOf(7, 0, 0, 0, 0, 4),
            R.string.doc_text_257
        ),
        DocItem(
            intArrayOf(7, 0, 0, 0, 0, 5),
            R.string.doc_text_258
        ),
        DocItem(
            intArrayOf(8),
            R.string.doc_text_259
        ),
        DocItem(
            intArrayOf(8, 0, 0, 0, 0, 1),
            R.string.doc_text_260
        ),
        DocItem(
            intArrayOf(8, 0, 0, 1),
            R.string.doc_text_261
        ),
        DocItem(
            intArrayOf(8, 0, 0, 1, 0, 1),
            R.string.doc_text_262
        ),
        DocItem(
            intArrayOf(8, 1),
            R.string.doc_text_263,
            arrayOf(
                DocImg(52, R.drawable.doc_img_52, R.string.doc_caption_52),
                DocImg(53, R.drawable.doc_img_53, R.string.doc_caption_53),
            )
        ),
        DocItem(
            intArrayOf(8, 1, 0, 0, 0, 3),
            R.string.doc_text_264
        ),
        DocItem(
            intArrayOf(8, 1, 0, 0, 0, 4),
            R.string.doc_text_265
        ),
        DocItem(
            intArrayOf(8, 1, 0, 1),
            R.string.doc_text_266
        ),
        DocItem(
            intArrayOf(8, 1, 0, 1, 0, 1),
            R.string.doc_text_267
        ),
        DocItem(
            intArrayOf(8, 1, 0, 2),
            R.string.doc_text_268
        ),
        DocItem(
            intArrayOf(8, 1, 0, 2, 0, 1),
            R.string.doc_text_269
        ),
        DocItem(
            intArrayOf(8, 2),
            R.string.doc_text_270
        ),
        DocItem(
            intArrayOf(8, 2, 0, 0, 0, 1),
            R.string.doc_text_271
        ),
        DocItem(
            intArrayOf(8, 2, 1),
            R.string.doc_text_272
        ),
        DocItem(
            intArrayOf(8, 2, 1, 0, 0, 1),
            R.string.doc_text_273
        ),
        DocItem(
            intArrayOf(8, 2, 2),
            R.string.doc_text_274,
            arrayOf(DocImg(54, R.drawable.doc_img_54, R.string.doc_caption_54))
        ),
        DocItem(
            intArrayOf(8, 2, 2, 0, 0, 2),
            R.string.doc_text_275
        ),
        DocItem(
            intArrayOf(8, 3),
            R.string.doc_text_276
        ),
        DocItem(
            intArrayOf(8, 3, 0, 0, 0, 1),
            R.string.doc_text_277
        ),
        DocItem(
            intArrayOf(9),
            R.string.doc_text_278,
            arrayOf(DocImg(55, R.drawable.doc_img_55, R.string.doc_caption_55))
        ),
        DocItem(
            intArrayOf(9, 0, 0, 0, 0, 2),
            R.string.doc_text_279
        ),
    )
}
