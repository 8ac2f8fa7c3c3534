/*
 * Builds the logo as a vector image from one filled path made of four closed subpaths, each
 * started by moveTo and ended by close(). All coordinates are absolute viewport units, and Compose
 * scales them to the default dp size when drawing. The viewport is sized to the outermost
 * coordinates, so the numbers in the path and the builder's size arguments must change together.
 * No state is shared beyond the lazily cached ImageVector.
 */
package com.wellanix.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Vector image of the WellaNix logo mark, built lazily on first use.
 */
val wellaNixMark: ImageVector by lazy {
    // The viewport width 635.4 equals the largest x in the path (a control point in the second
    // subpath), and the height 875.3 equals the largest y (a control point in the last subpath).
    // The smallest x and y are both 0.0, so the drawing fills the viewport exactly. The default
    // size keeps the same aspect ratio: 24 / 635.4 ≈ 0.0378 dp per unit, and 875.3 × 0.0378 ≈ 33.1
    // dp. Changing only one of these numbers stretches the mark.
    ImageVector.Builder(
        name = "WellaNixMark",
        defaultWidth = 24.dp,
        defaultHeight = 33.1.dp,
        viewportWidth = 635.4f,
        viewportHeight = 875.3f
    ).apply {
        // The fill repeats the brand600 value as a literal, so changing the palette does not
        // recolour the mark. With stroke null, the width, cap, join and miter settings have no
        // visible effect. NonZero fill means an overlapping subpath cuts a hole only when it is
        // wound opposite to the shape it overlaps. Switching to EvenOdd would change which
        // overlaps show.
        path(
            fill = SolidColor(Color(0xFF293140)),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // The first subpath starts at the top edge. Each curveTo takes two control points and
            // then an end point, all absolute, so inserting or removing a segment moves nothing
            // else.
            moveTo(289.2f, 0.3f)
            curveTo(287.6f, 0.5f, 281.9f, 1.2f, 276.7f, 1.8f)
            curveTo(231.4f, 6.9f, 183.2f, 24.9f, 146.2f, 50.5f)
            curveTo(139.5f, 55.1f, 93.0f, 89.2f, 57.2f, 115.7f)
            curveTo(52.3f, 119.3f, 41.8f, 126.9f, 34.0f, 132.6f)
            curveTo(18.6f, 143.7f, 16.1f, 146.1f, 15.1f, 151.2f)
            curveTo(13.6f, 159.5f, 11.5f, 157.3f, 83.5f, 223.7f)
            curveTo(102.2f, 241.0f, 117.5f, 255.2f, 117.4f, 255.4f)
            curveTo(117.2f, 255.5f, 96.0f, 244.9f, 70.2f, 231.7f)
            curveTo(37.3f, 214.9f, 23.0f, 208.2f, 22.5f, 209.0f)
            curveTo(21.3f, 210.8f, 16.1f, 228.0f, 13.3f, 239.2f)
            curveTo(0.0f, 292.3f, 2.2f, 350.7f, 19.7f, 406.2f)
            curveTo(25.4f, 424.4f, 48.4f, 480.8f, 52.9f, 487.6f)
            curveTo(61.5f, 500.8f, 73.9f, 510.6f, 87.5f, 515.1f)
            curveTo(91.7f, 516.5f, 112.1f, 521.9f, 132.7f, 527.1f)
            curveTo(273.5f, 562.8f, 390.1f, 604.4f, 492.0f, 655.3f)
            curveTo(515.8f, 667.3f, 521.6f, 669.0f, 534.4f, 668.5f)
            curveTo(543.7f, 668.1f, 545.3f, 667.7f, 551.9f, 664.4f)
            curveTo(565.5f, 657.7f, 570.0f, 651.8f, 589.8f, 615.7f)
            curveTo(608.3f, 581.8f, 617.0f, 562.3f, 626.8f, 532.7f)
            // These two straight segments are the only non-curve edges on the right side of the
            // first subpath.
            lineTo(631.6f, 518.2f)
            lineTo(625.9f, 517.4f)
            curveTo(593.2f, 513.0f, 563.1f, 507.1f, 532.2f, 499.2f)
            curveTo(482.4f, 486.5f, 377.8f, 453.0f, 337.4f, 436.8f)
            curveTo(317.6f, 428.9f, 291.6f, 414.5f, 275.2f, 402.3f)
            curveTo(263.9f, 393.9f, 242.4f, 372.0f, 234.5f, 360.7f)
            curveTo(226.8f, 349.9f, 215.4f, 328.3f, 210.2f, 314.9f)
            curveTo(205.5f, 302.8f, 203.3f, 289.5f, 204.2f, 279.3f)
            curveTo(207.4f, 242.3f, 231.4f, 214.9f, 266.5f, 208.1f)
            curveTo(281.5f, 205.2f, 291.1f, 206.3f, 341.2f, 216.6f)
            curveTo(381.2f, 224.9f, 410.1f, 229.0f, 447.7f, 231.9f)
            curveTo(468.3f, 233.5f, 524.6f, 233.4f, 547.2f, 231.9f)
            curveTo(569.6f, 230.3f, 610.1f, 226.6f, 610.6f, 226.1f)
            curveTo(610.8f, 225.9f, 609.5f, 221.4f, 607.7f, 216.0f)
            curveTo(586.5f, 151.8f, 550.3f, 101.0f, 497.7f, 61.3f)
            curveTo(463.3f, 35.4f, 420.4f, 15.5f, 380.2f, 6.7f)
            curveTo(357.5f, 1.8f, 345.3f, 0.5f, 318.2f, 0.2f)
            curveTo(303.9f, 0.0f, 290.9f, 0.1f, 289.2f, 0.3f)
            // The previous curve already ends at the start point (289.2, 0.3), so close() adds a
            // zero-length edge and only marks the contour as closed.
            close()
            // The second subpath is a separate contour whose coordinates lie roughly within x
            // 226–635 and y 228–495. Because it shares the fill with the other contours, its drawn
            // area follows the fill rule set above.
            moveTo(263.4f, 232.1f)
            curveTo(246.6f, 238.1f, 234.0f, 251.3f, 229.3f, 267.7f)
            curveTo(225.7f, 280.5f, 226.4f, 290.9f, 231.7f, 306.7f)
            curveTo(246.7f, 351.7f, 283.5f, 389.0f, 334.7f, 411.0f)
            curveTo(386.9f, 433.5f, 515.2f, 473.3f, 576.7f, 486.1f)
            curveTo(593.6f, 489.7f, 625.3f, 494.7f, 630.6f, 494.7f)
            curveTo(633.5f, 494.7f, 633.6f, 494.6f, 634.3f, 488.0f)
            curveTo(635.4f, 477.6f, 634.0f, 411.2f, 632.3f, 390.7f)
            curveTo(629.6f, 358.9f, 625.7f, 322.0f, 623.1f, 302.7f)
            curveTo(620.1f, 280.7f, 615.2f, 250.9f, 614.6f, 250.3f)
            curveTo(614.3f, 250.0f, 606.5f, 250.4f, 597.2f, 251.2f)
            curveTo(553.3f, 254.8f, 523.6f, 255.9f, 483.2f, 255.4f)
            curveTo(424.2f, 254.7f, 402.2f, 252.2f, 331.6f, 238.2f)
            curveTo(282.6f, 228.4f, 275.6f, 227.8f, 263.4f, 232.1f)
            close()
            // Every coordinate of this third contour falls inside the second contour's range,
            // about x 351–609 and y 278–465. Whether it shows as filled or as a gap therefore
            // depends on its winding relative to the second contour.
            moveTo(593.2f, 280.9f)
            curveTo(594.0f, 284.6f, 597.5f, 311.9f, 599.6f, 331.2f)
            curveTo(604.2f, 372.0f, 607.3f, 413.3f, 608.3f, 444.0f)
            lineTo(609.0f, 464.9f)
            lineTo(605.1f, 464.2f)
            curveTo(580.1f, 459.8f, 545.9f, 451.5f, 509.8f, 441.2f)
            curveTo(447.9f, 423.4f, 397.5f, 406.8f, 387.2f, 400.7f)
            curveTo(375.7f, 393.9f, 365.2f, 381.7f, 359.7f, 368.7f)
            curveTo(353.8f, 354.6f, 351.3f, 335.8f, 353.7f, 321.9f)
            curveTo(356.3f, 306.1f, 366.8f, 292.1f, 380.9f, 285.3f)
            curveTo(391.9f, 280.0f, 399.4f, 279.1f, 418.9f, 280.5f)
            curveTo(427.9f, 281.2f, 440.2f, 282.0f, 446.4f, 282.3f)
            // Straight runs (lineTo) alternate with curves here, so the straight edges at x 457.5
            // to 487.8 and at 507.5 to 515.9 give this contour sharp corners.
            lineTo(457.5f, 283.0f)
            lineTo(487.8f, 330.6f)
            curveTo(520.4f, 381.9f, 537.7f, 408.5f, 537.7f, 407.6f)
            curveTo(537.7f, 405.9f, 526.5f, 360.0f, 518.1f, 327.2f)
            curveTo(512.8f, 306.3f, 508.2f, 288.0f, 507.9f, 286.5f)
            lineTo(507.5f, 283.9f)
            lineTo(515.9f, 283.3f)
            curveTo(520.4f, 283.0f, 534.1f, 282.2f, 546.2f, 281.6f)
            curveTo(558.3f, 281.0f, 572.0f, 280.2f, 576.7f, 279.7f)
            curveTo(592.0f, 278.4f, 592.6f, 278.4f, 593.2f, 280.9f)
            close()
            // The fourth contour is the only one that reaches below y ≈ 669, down to the bottom of
            // the viewport.
            moveTo(28.1f, 492.0f)
            curveTo(28.4f, 493.1f, 30.5f, 500.1f, 32.7f, 507.6f)
            curveTo(34.9f, 515.1f, 38.3f, 526.0f, 40.2f, 531.7f)
            curveTo(63.3f, 598.0f, 109.1f, 672.8f, 170.1f, 743.7f)
            curveTo(203.9f, 783.0f, 253.4f, 832.1f, 278.2f, 850.7f)
            curveTo(311.0f, 875.3f, 332.7f, 874.5f, 366.4f, 847.4f)
            curveTo(396.0f, 823.7f, 447.2f, 771.9f, 480.8f, 731.7f)
            curveTo(491.9f, 718.4f, 512.9f, 691.6f, 512.5f, 691.2f)
            curveTo(512.3f, 691.0f, 508.2f, 689.1f, 503.2f, 686.9f)
            curveTo(498.3f, 684.7f, 483.0f, 677.5f, 469.4f, 670.8f)
            curveTo(377.6f, 626.0f, 282.9f, 592.0f, 155.2f, 558.1f)
            curveTo(137.6f, 553.4f, 115.6f, 547.6f, 106.2f, 545.1f)
            curveTo(84.3f, 539.3f, 77.6f, 537.1f, 70.2f, 533.4f)
            curveTo(54.9f, 525.8f, 39.4f, 511.1f, 30.5f, 495.4f)
            curveTo(28.9f, 492.6f, 27.8f, 491.0f, 28.1f, 492.0f)
            // The last curve ends exactly at the moveTo point (28.1, 492.0), so this close(), like
            // the others, adds no visible edge.
            close()
        }
    }.build()
}
