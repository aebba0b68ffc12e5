// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.util;

/** A mutable 3D vector; the arithmetic methods change this vector and return it. */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double v) { y = v; return this; }

    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }

    public Vector normalize() {
        double len = length();
        x /= len; y /= len; z /= len;
        return this;
    }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    /**
     * Rounds to three decimals; Bukkit prints full precision as x,y,z.
     */
    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "%.3f,%.3f,%.3f", x, y, z); }
}
