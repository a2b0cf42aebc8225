/*
 * Generates random curved paths for falling objects over a game view and sets how long each one
 * takes. createGrid must run first on a laid-out view, since the other path methods read its grid
 * and index ranges. A border cell from getRandomStartIndex feeds createPathOnGridIndexes, and
 * createActualPath turns those cells into cubic curves. The caller averages the measured lengths
 * into setAverageLength, which animationDuration then uses.
 */
package de.dortevo.university.consumerkit.slide.game.fallingobjects

import android.content.Context
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.view.View
import de.dortevo.university.consumerkit.slide.common.CoordinateF
import kotlin.random.Random

class FallingObjectHelper(context: Context) {
    val movingViewSize: Int by lazy { computeMovingViewSize(context) }

    private val pathPointCount = 9
    private lateinit var referencePointsGrid: List<List<CoordinateF>>

    // speed in pixels per ms
    private val maxSpeed = 0.36649522
    private val minSpeed = 0.084446765

    private lateinit var rangeVertical: IntRange
    private lateinit var rangeHorizontal: IntRange

    private var averagePathLength = 0.0

    private var minRoundTimeMillis = 10500.0

    /**
     * Places points every movingViewSize pixels while they stay below the view's width and height,
     * so a 1080 by 1920 view with spacing 180 gets 11 rows of 6 points. The view needs a non-zero
     * size, because grid[0] is read.
     */
    fun createGrid(view: View) {
        val gameSceneHeight = view.height.toFloat()
        val gameSceneWidth = view.width.toFloat()

        val grid = mutableListOf<List<CoordinateF>>()

        var yGridRef = 0f
        while (yGridRef < gameSceneHeight) {
            val row = mutableListOf<CoordinateF>()
            var xGridRef = 0f
            while (xGridRef < gameSceneWidth) {
                row.add(CoordinateF(xGridRef, yGridRef))
                xGridRef += movingViewSize.toFloat()
            }
            grid.add(row)
            yGridRef += movingViewSize.toFloat()
        }

        referencePointsGrid = grid
        rangeVertical = IntRange(0, grid.lastIndex)
        rangeHorizontal = IntRange(0, grid[0].lastIndex)
    }

    /**
     * Returns column x and row y of a border cell: either a random row at the first or last
     * column, or a random column at the first or last row.
     */
    fun getRandomStartIndex(): Point {
        val topBottom = Random.nextBoolean()
        return if (topBottom) {
            val y = rangeVertical.random()
            val x = if (Random.nextBoolean()) 0 else referencePointsGrid[0].lastIndex
            Point(x, y)
        } else {
            val x = rangeHorizontal.random()
            val y = if (Random.nextBoolean()) 0 else referencePointsGrid.lastIndex
            Point(x, y)
        }
    }

    fun createPathOnGridIndexes(randomStart: Point): MutableList<Point> {
        val maxHorizontalIndex = referencePointsGrid[0].lastIndex
        val maxVerticalIndex = referencePointsGrid.lastIndex

        val innerSquarePoints = mutableListOf<Point>()
        innerSquarePoints.add(randomStart)

        val pointRange = 0..pathPointCount
        // Inner ranges start at 1, so added points never lie on the first row or column. At least
        // two rows and columns are needed, and the retry loop below needs more than one inner cell
        // to finish.
        val horizontalRangeInnerSquare = 1..maxHorizontalIndex
        val verticalRangeInnerSquare = 1..maxVerticalIndex

        for (i in pointRange) {
            val lastPoint = innerSquarePoints.last()
            var nextPoint: Point

            do { // this makes sure that the next point is not the same as the last one, so the path will always be visible
                val x = horizontalRangeInnerSquare.random()
                val y = verticalRangeInnerSquare.random()
                nextPoint = Point(x, y)
            } while (nextPoint.x == lastPoint.x && nextPoint.y == lastPoint.y)

            innerSquarePoints.add(nextPoint)
        }
        return innerSquarePoints
    }

    /**
     * Removes the start cell from the caller's list, then draws one cubic curve for each three
     * following cells. With ten cells, i takes 2, 5 and 8, so the tenth cell is not used.
     */
    fun createActualPath(pathOnGridIndexes: MutableList<Point>): Path {
        val path = Path()
        val startPoint = pathOnGridIndexes[0]
        path.moveTo(
            referencePointsGrid[startPoint.y][startPoint.x].x,
            referencePointsGrid[startPoint.y][startPoint.x].y,
        )
        pathOnGridIndexes.removeAt(0)

        for (i in 2..pathOnGridIndexes.lastIndex step 3) {
            val coord1 = referencePointsGrid[pathOnGridIndexes[i - 2].y][pathOnGridIndexes[i - 2].x]
            val coord2 = referencePointsGrid[pathOnGridIndexes[i - 1].y][pathOnGridIndexes[i - 1].x]
            val coord3 = referencePointsGrid[pathOnGridIndexes[i].y][pathOnGridIndexes[i].x]
            path.cubicTo(coord1.x, coord1.y, coord2.x, coord2.y, coord3.x, coord3.y)
        }
        return path
    }

    /**
     * The factor is 0 at TIME_MAX and 1 at 5000 ms below it, and picks a speed between minSpeed
     * and maxSpeed. A 3000 px path takes about 35525 ms at factor 0, while the roughly 8186 ms at
     * factor 1 is raised to minRoundTimeMillis. Until setAverageLength runs the length is 0, so
     * the result is 10500.
     */
    fun animationDuration(properties: FallingObjectsProperties): Long {
        val factorBasedOnGivenTime = (FallingObjectsProperties.TIME_MAX - properties.moveTimeMilliseconds.toDouble()) / 5000.0

        val pathDurationInMs = averagePathLength / (minSpeed + (maxSpeed - minSpeed) * factorBasedOnGivenTime)
        return (if (pathDurationInMs > minRoundTimeMillis) pathDurationInMs else minRoundTimeMillis).toLong() // some paths have strange length, this will make sure our objects don't move too fast
    }

    /**
     * Keeps only the last contour's length. A path from createActualPath has a single contour, so
     * that is its full length.
     */
    fun getPathLength(path: Path): Float {
        val measure = PathMeasure(path, false)
        var length: Float

        do {
            length = measure.length
        } while (measure.nextContour())

        return length
    }

    fun setAverageLength(averagePathLength: Float) {
        this.averagePathLength = averagePathLength.toDouble()
    }

    /**
     * A falling object takes a sixth of the screen's shorter side.
     */
    private fun computeMovingViewSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels) / 6
    }
}
