package eu.jalnotro.smart_radio_telescope.data

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Sky maths on plain row-major `DoubleArray` rotation matrices.
 */
object Astro {

    private const val DEG = PI / 180.0

    /** Julian date from Unix milliseconds. */
    fun julianDate(unixMs: Long): Double = unixMs / 86_400_000.0 + 2_440_587.5

    /** Greenwich mean sidereal time, degrees, from a Julian date. */
    fun gmstDeg(jd: Double): Double {
        // Days since J2000.0 (JD 2 451 545.0). For reference, Unix time 0 gives JD 2 440 587.5.
        val d = jd - 2_451_545.0
        val days = Math.floor(d)
        val t = d / 36_525.0
        // Whole days are reduced modulo 360 on their own to keep precision.
        val gmst = 360.98564736629 * (d - days) + 280.46061837 + 360.98564736629 * days % 360.0 +
            0.000387933 * t * t - t * t * t / 38_710_000.0
        // Kotlin % keeps the sign of the dividend, so 360 is added and the value reduced again:
        // -10 becomes 350.
        return ((gmst % 360.0) + 360.0) % 360.0
    }

    /** Local sidereal time, degrees. East longitude positive. */
    fun lstDeg(jd: Double, lonDeg: Double): Double =
        (((gmstDeg(jd) + lonDeg) % 360.0) + 360.0) % 360.0

    // --- vectors & rotation matrices (row-major DoubleArray(9)) -------------

    fun matMul(a: DoubleArray, b: DoubleArray): DoubleArray {
        val r = DoubleArray(9)
        // Row-major: r[i][j] is the sum over k of a[i][k] * b[k][j]. Applied to a vector,
        // matMul(a, b) acts with b first.
        for (i in 0 until 3) for (j in 0 until 3) {
            var s = 0.0
            for (k in 0 until 3) s += a[i * 3 + k] * b[k * 3 + j]
            r[i * 3 + j] = s
        }
        return r
    }

    fun matVec(m: DoubleArray, v: DoubleArray): DoubleArray = doubleArrayOf(
        m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
        m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
        m[6] * v[0] + m[7] * v[1] + m[8] * v[2]
    )

    /**
     * For a rotation matrix the transpose is its inverse.
     */
    fun transpose(m: DoubleArray): DoubleArray =
        doubleArrayOf(m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8])

    /**
     * Altaz (x north, y east, z up) -> equatorial-of-date, for the site
     * latitude and the local sidereal time in degrees.
     */
    fun horizonToEquatorial(latDeg: Double, lstD: Double): DoubleArray {
        val lat = latDeg * DEG
        val sinLat = sin(lat)
        val cosLat = cos(lat)
        val s = lstD * DEG
        val sn = sin(s)
        val cs = cos(s)
        // The altaz frame (north, east, up) is left-handed. This hour-angle-to-RA step (RA = LST -
        // HA) has determinant -1 and mirrors y, which turns it into the right-handed equatorial
        // frame. It is its own inverse.
        val a = doubleArrayOf(cs, sn, 0.0, sn, -cs, 0.0, 0.0, 0.0, 1.0)
        // Altaz to hour-angle frame. The zenith goes to (cos lat, 0, sin lat), which is hour angle
        // 0 with declination equal to the latitude. East goes to hour angle -90.
        val b = doubleArrayOf(-sinLat, 0.0, cosLat, 0.0, -1.0, 0.0, cosLat, 0.0, sinLat)
        return matMul(a, b)
    }

    // Precession matrix to J2000.
    fun precessionToJ2000(jd: Double): DoubleArray {
        // Julian centuries since J2000.0. At jd = 2 451 545.0 all three angles are zero and the
        // result is the identity.
        val t = (jd - 2_451_545.0) / 36_525.0
        // One arcsecond in radians.
        val asec = PI / (180.0 * 3600.0)
        val zeta = (2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) * asec
        val z = (2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) * asec
        val theta = (2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) * asec
        // P = Rz(-zeta) . Ry(theta) . Rz(-z)
        return matMul(
            rz(-zeta), matMul(ry(theta), rz(-z))
        )
    }

    private fun rz(a: Double) = doubleArrayOf(
        cos(a), -sin(a), 0.0, sin(a), cos(a), 0.0, 0.0, 0.0, 1.0
    )

    private fun ry(a: Double) = doubleArrayOf(
        cos(a), 0.0, sin(a), 0.0, 1.0, 0.0, -sin(a), 0.0, cos(a)
    )

    /** J2000 equatorial -> Galactic. */
    val GALACTIC_FROM_ICRS = doubleArrayOf(
        -0.054875560416215, -0.873437090234885, -0.483835015548713,
        +0.494109427875584, -0.444829629960011, +0.746982244497218,
        -0.867666149019005, -0.198076373431202, +0.455983776175033
    )

    /**
     * Whole chain in one: altaz basis vector -> Galactic basis vector.
     */
    fun altazToGalacticMatrix(latDeg: Double, lonDeg: Double, unixMs: Long): DoubleArray {
        val jd = julianDate(unixMs)
        // The rightmost matrix is applied first: altaz -> equatorial of date -> J2000 -> Galactic.
        return matMul(GALACTIC_FROM_ICRS, matMul(precessionToJ2000(jd), horizonToEquatorial(latDeg, lstDeg(jd, lonDeg))))
    }

    /** Galactic l, b -> equatorial right ascension and declination, degrees. */
    fun galacticToEquatorial(lDeg: Double, bDeg: Double): Pair<Double, Double> {
        // North Galactic pole RA and Dec, and the Galactic longitude of the north celestial pole,
        // J2000, in degrees.
        val raNgp = 192.85948
        val decNgp = 27.12825 * DEG
        val lNcp = 122.93192
        val b = bDeg * DEG
        val l = (lNcp - lDeg) * DEG
        val dec = asin(sin(decNgp) * sin(b) + cos(decNgp) * cos(b) * cos(l))
        val y = cos(b) * sin(l)
        val x = cos(decNgp) * sin(b) - sin(decNgp) * cos(b) * cos(l)
        var ra = atan2(y, x) / DEG + raNgp
        ra = (ra % 360.0 + 360.0) % 360.0
        return ra to (dec / DEG)
    }

    /** RA/Dec (degrees) -> unit vector. */
    fun raDecToVector(raDeg: Double, decDeg: Double): DoubleArray {
        val dec = decDeg * DEG
        val ra = raDeg * DEG
        return doubleArrayOf(cos(dec) * cos(ra), cos(dec) * sin(ra), sin(dec))
    }

    /** Altitude/azimuth (degrees) -> unit vector in the altaz frame. */
    fun altAzToVector(altDeg: Double, azDeg: Double): DoubleArray {
        val alt = altDeg * DEG
        val az = azDeg * DEG
        return doubleArrayOf(cos(alt) * cos(az), cos(alt) * sin(az), sin(alt))
    }

    /** Unit vector in the altaz frame -> azimuth (0 = north) and altitude. */
    fun vectorToAltAz(v: DoubleArray): Pair<Double, Double> {
        // atan2(east, north) makes azimuth grow from north towards east.
        val az = ((atan2(v[1], v[0]) / DEG) % 360.0 + 360.0) % 360.0
        // Rounding can push a unit vector's z just past ±1, where asin would return NaN.
        val alt = asin(v[2].coerceIn(-1.0, 1.0)) / DEG
        return az to alt
    }

    /** Unit vector -> longitude and latitude, degrees. */
    fun vectorToLonLat(v: DoubleArray): Pair<Double, Double> {
        val lon = ((atan2(v[1], v[0]) / DEG) % 360.0 + 360.0) % 360.0
        val lat = asin(v[2].coerceIn(-1.0, 1.0)) / DEG
        return lon to lat
    }

    // --- inverse azimuthal projection --------------------------------------

    /**
     * A screen point inside the disc of radius [r] about [cx],[cy] -> unit
     * vector in the altaz frame, for an azimuthal equidistant projection with
     * the zenith at the centre and the horizon at the edge. Returns null
     * outside the disc.
     */
    fun screenToVector(
        px: Double, py: Double,
        cx: Double, cy: Double,
        r: Double
    ): DoubleArray? {
        // Normalise to the unit circle: the edge of the disc is theta = 90.
        val x = (px - cx) / r
        val y = (py - cy) / r
        val d2 = x * x + y * y
        if (d2 > 1.0) return null
        val d = sqrt(d2)
        // Distance from the centre maps linearly to zenith angle: d = 0.5 gives theta = 45
        // degrees, which is altitude 45.
        val theta = PI * d / 2.0
        // Holds sin(theta)/d, the scale that gives (x, y) a length of sin(theta). As d tends to 0
        // it tends to PI/2, so the zenith avoids 0/0.
        val sinTheta = if (d < 1e-12) PI / 2.0 else sin(theta) / d
        // Screen up is north, screen left is east.
        return doubleArrayOf(-y * sinTheta, -x * sinTheta, cos(theta))
    }

    // --- bodies ------------------------------------------------------------

    data class Body(val raDeg: Double, val decDeg: Double, val distanceKm: Double)

    /** Low-precision solar position. */
    fun sunEquatorial(jd: Double): Body {
        val n = jd - 2_451_545.0
        val meanAnom = (357.528 + 0.9856003 * n) * DEG
        val lambda = (280.460 + 0.9856474 * n) * DEG +
            (1.915 * sin(meanAnom) + 0.020 * sin(2 * meanAnom)) * DEG
        val eps = (23.439 - 0.0000004 * n) * DEG
        val ra = atan2(cos(eps) * sin(lambda), cos(lambda))
        val dec = asin(sin(eps) * sin(lambda))
        /**
         * Distance is a fixed 1 AU in km, which gives a parallax of about 0.0024 degrees.
         */
        return Body(((ra / DEG) + 360.0) % 360.0, dec / DEG, 149_597_870.7)
    }

    /** Low-precision lunar position from a truncated series. */
    fun moonEquatorial(jd: Double): Body {
        val t = (jd - 2_451_545.0) / 36_525.0
        val lp = 218.3164477 + 481267.88123421 * t
        val d = (297.8501921 + 445267.1114034 * t) * DEG
        val m = (357.5291092 + 35999.0502909 * t) * DEG
        val mp = (134.9633964 + 477198.8675055 * t) * DEG
        val f = (93.2720950 + 483202.0175233 * t) * DEG

        var lon = 6.288774 * sin(mp) + 1.274027 * sin(2 * d - mp) +
            0.658314 * sin(2 * d) + 0.213618 * sin(2 * mp) -
            0.185116 * sin(m) - 0.114332 * sin(2 * f) +
            0.058793 * sin(2 * d - 2 * mp) + 0.057066 * sin(2 * d - m - mp) +
            0.053322 * sin(2 * d + mp) + 0.045758 * sin(2 * d - m) -
            0.040923 * sin(m - mp) - 0.034720 * sin(d) -
            0.030383 * sin(m + mp) + 0.015327 * sin(2 * d - 2 * f) -
            0.012528 * sin(mp + 2 * f) + 0.010980 * sin(mp - 2 * f)

        val distance = 385000.56 - 20905.355 * cos(mp) - 3699.111 * cos(2 * d - mp) -
            2955.968 * cos(2 * d) - 569.925 * cos(2 * mp) +
            246.158 * cos(2 * d - 2 * mp) - 152.138 * cos(2 * d - m)

        val lat = 5.128122 * sin(f) + 0.280602 * sin(mp + f) + 0.277693 * sin(mp - f) +
            0.173237 * sin(2 * d - f) + 0.055413 * sin(2 * d - mp + f) +
            0.046271 * sin(2 * d - mp - f) + 0.032573 * sin(2 * d + f) +
            0.017198 * sin(2 * mp + f)

        // Periodic terms plus the mean longitude. The sum is not reduced to 360 because only sin
        // and cos read it.
        lon = lp + lon

        // Ecliptic -> equatorial.
        val eps = (23.439291 - 0.0130042 * t) * DEG
        val lonR = lon * DEG
        val latR = lat * DEG
        val x = cos(latR) * cos(lonR)
        val y = cos(eps) * cos(latR) * sin(lonR) - sin(eps) * sin(latR)
        val z = sin(eps) * cos(latR) * sin(lonR) + cos(eps) * sin(latR)
        var ra = atan2(y, x) / DEG
        ra = ((ra % 360.0) + 360.0) % 360.0
        val dec = asin(z.coerceIn(-1.0, 1.0)) / DEG
        return Body(ra, dec, distance)
    }

    /** Altitude corrected for the parallax of an observer on the Earth's surface. */
    fun topocentricParallax(altDeg: Double, distanceKm: Double): Double {
        val earthRadius = 6378.14
        // Horizontal parallax. distanceKm must exceed the Earth radius or asin gives NaN. At
        // 385000 km it is about 0.95 degrees.
        val piEq = asin(earthRadius / distanceKm) / DEG
        // The correction shrinks with altitude, from the full parallax at the horizon to none at
        // the zenith.
        return altDeg - asin(sin(piEq * DEG) * cos(altDeg * DEG)) / DEG
    }

    /** RA/Dec -> azimuth/altitude for the given place and time, with parallax. */
    fun bodyAltAz(body: Body, latDeg: Double, lonDeg: Double, unixMs: Long): Pair<Double, Double> {
        val jd = julianDate(unixMs)
        val m = horizonToEquatorial(latDeg, lstDeg(jd, lonDeg))
        // Transpose = inverse: bring the equatorial vector back to altaz.
        val altaz = matVec(transpose(m), raDecToVector(body.raDeg, body.decDeg))
        val (az, alt) = vectorToAltAz(altaz)
        return az to topocentricParallax(alt, body.distanceKm)
    }

    // --- texture sampling --------------------------------------------------

    /**
     * Bilinear sample of an equirectangular grid by Galactic (l, b), degrees.
     * Returns 0 where any of the neighbouring texels has no data.
     */
    fun sampleTexture(
        grey: ByteArray, width: Int, height: Int,
        lDeg: Double, bDeg: Double,
    ): Double {
        // Continuous texel coordinates, texel centres at integer + 0.5.
        val fx = lDeg / 360.0 * width - 0.5
        // Longitude: the edge is seamless, wrap instead of clamping.
        val fy = ((90.0 - bDeg) / 180.0) * height - 0.5

        val x0f = Math.floor(fx)
        val y0f = Math.floor(fy)
        val tx = fx - x0f
        val ty = fy - y0f
        // Adding width before the second modulo keeps negative texel indices in range. For
        // example, l = 0 gives fx = -0.5, so x0 is the last column and x1 is column 0.
        val x0 = ((x0f.toInt() % width) + width) % width
        // Rows clamp at the poles instead of wrapping: b = 90 gives fy = -0.5, so both rows are 0.
        val y0 = y0f.toInt().coerceIn(0, height - 1)
        val x1 = (x0 + 1) % width
        val y1 = (y0f.toInt() + 1).coerceIn(0, height - 1)

        // A zero texel is "no data": any zero corner gives no sample.
        val p00 = grey[y0 * width + x0].toInt() and 0xff
        val p10 = grey[y0 * width + x1].toInt() and 0xff
        val p01 = grey[y1 * width + x0].toInt() and 0xff
        val p11 = grey[y1 * width + x1].toInt() and 0xff
        if (p00 == 0 || p10 == 0 || p01 == 0 || p11 == 0) return 0.0

        val top = p00 * (1 - tx) + p10 * tx
        val bot = p01 * (1 - tx) + p11 * tx
        return top * (1 - ty) + bot * ty
    }
}
