/*
 * Draws a pie-shaped part of a texture region that starts at the top and grows clockwise or
 * counter-clockwise with a percentage, rotated and centred at (x, y). draw turns the percent into
 * an end angle. computeArc walks the square's outline one corner at a time through addSegment,
 * which writes quads fanning out from the centre into vertexData. The batch then draws those quads
 * under a rotation-and-translation transform.
 */
package com.elsalin.clock

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2

internal class RingSweep(
    private val region: TextureRegion,
    private val x: Float,
    private val y: Float,
    private val width: Float,
    private val height: Float,
    private val clockwise: Boolean
) {

    /**
     * Counts floats, not vertices: five per vertex, and it is passed to batch.draw as the float
     * count.
     */
    private var vertexCount = 0

    private var arcAngle = 0f

    private var rotation = 0f
    /**
     * The outline of the unit square, from top middle clockwise back to top middle (y up). Each
     * segment uses three consecutive points and shares its end with the next, which gives four
     * segments.
     */
    private val arcPoints = arrayOf(
        Vector2(0.5f, 1f), Vector2(1f, 1f), Vector2(1f, 0.5f),
        Vector2(1f, 0f), Vector2(0.5f, 0f), Vector2(0f, 0f),
        Vector2(0f, 0.5f), Vector2(0f, 1f), Vector2(0.5f, 1f)
    )
    private var middlePoint = Vector2(0f, 0f)
    private var arcEndPoint = Vector2(0f, 0f)

    private val regionLeft = region.u
    private val regionTop = region.v
    private val regionRight = region.u2
    private val regionBottom = region.v2
    private var sweepDegrees = 360f
    private val regionWidth = regionRight - regionLeft
    private val regionHeight = regionBottom - regionTop

    private var progress = 0f
    private val vertexData = FloatArray(10 * 8) // up to 4 segments * 4 vertices * 5 floats per vertex
    private var sweepScale: Float = sweepDegrees / 360f

    private val transform = Matrix4()

    fun setSweep(degrees: Float) {
        sweepDegrees = degrees
        sweepScale = degrees / 360f
    }

    /**
     * 360 − degrees is the same turn as −degrees, and a positive z rotation is counter-clockwise,
     * so the sweep turns clockwise by degrees.
     */
    fun setRotation(degrees: Float) {
        rotation = 360f - degrees
    }

    private fun computeArc() {
        vertexCount = 0
        arcAngle = if (clockwise){
            90f - minOf(progress * 360f, 359.9f) // stops just short of the full turn, which the walk can't draw
        } else {
            90f + minOf(progress * 360f, 359.9f) // stops just short of the full turn, which the walk can't draw
        }
        // Radius 1 from the centre reaches past the square's half-width of 0.5, so the line to
        // this point always crosses the outline.
        arcEndPoint = Vector2(
            MathUtils.cosDeg(arcAngle) + 0.5f,
            MathUtils.sinDeg(arcAngle) + 0.5f
        )
        var done = false
        if (clockwise){
            // Clockwise reads points 0,1,2 then 2,3,4, 4,5,6 and 6,7,8; the other branch reads the
            // same triples backwards from 8.
            var i = 0
            while (!done && i < arcPoints.size) {
                done = addSegment(arcPoints[i++], arcPoints[i++], arcPoints[i], arcEndPoint)
            }
        } else {
            var i = 8
            while (!done && i > 0) {
                done = addSegment(arcPoints[i--], arcPoints[i--], arcPoints[i], arcEndPoint)
            }
        }
    }

    /**
     * Writes one quad: centre, from, then the crossing point or the corner and to. Trace:
     * clockwise progress 0.1 gives angle 54°. The line from the centre meets the top edge at about
     * (0.863, 1), so the quad is centre, (0.5, 1), (0.863, 1) twice, and walking stops. Progress
     * 0.3 (−18°) misses the first segment, which is added whole, and stops on the right edge at
     * about (1, 0.34).
     */
    private fun addSegment(from: Vector2, corner: Vector2, to: Vector2, arcEnd: Vector2): Boolean {
        val intersection = Vector2()
        middlePoint = Vector2(0.5f, 0.5f)
        // White vertices leave the texture's colours untinted.
        val white = Color.WHITE.toFloatBits()
        addArcVertex(middlePoint, white)
        addArcVertex(from, white)
        if (Intersector.intersectSegments(middlePoint, arcEnd, from, corner, intersection)) {
            addArcVertex(intersection, white)
            addArcVertex(intersection, white)
        } else {
            if (Intersector.intersectSegments(middlePoint, arcEnd, corner, to, intersection)) {
                addArcVertex(corner, white)
                addArcVertex(intersection, white)
            } else {
                addArcVertex(corner, white)
                addArcVertex(to, white)
                return false
            }
        }
        return true
    }

    private fun addArcVertex(point: Vector2, color: Float) {
        // Maps the unit point to coordinates around the origin, so the later translation places
        // the centre at (x, y). It maps u and v linearly across the region.
        putVertex(width * point.x - width * 0.5f,
            height * point.y - height * 0.5f, color, regionLeft + regionWidth * point.x,
            regionTop + regionHeight * point.y
        )
    }

    private fun putVertex(px: Float, py: Float, color: Float, pu: Float, pv: Float) {
        vertexData[vertexCount++] = px
        vertexData[vertexCount++] = py
        vertexData[vertexCount++] = color
        vertexData[vertexCount++] = pu
        vertexData[vertexCount++] = pv
    }
    fun draw(batch: Batch, percent: Float) {
        // At zero there is nothing to draw.
        if (percent == 0f) return

        // percent runs from 0 to 100: with a 180° sweep, 50 percent gives progress 0.25, which is
        // a 90° arc.
        progress = percent * 0.01f * sweepScale
        computeArc()
        transform.setToRotation(0f, 0f, 1f, rotation)
        transform.trn(x, y, 0f)
        batch.transformMatrix = transform
        batch.draw(region.texture, vertexData, 0, vertexCount)
        // A zero translation gives the identity, so later draws in the same batch are not rotated
        // or moved.
        transform.setToTranslation(0f, 0f, 0f)
        batch.transformMatrix = transform
    }

}
