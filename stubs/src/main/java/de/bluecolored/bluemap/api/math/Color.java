// Stand-in for BlueMap's de.bluecolored.bluemap.api.math.Color: only the constructor W calls.
package de.bluecolored.bluemap.api.math;

public record Color(int red, int green, int blue, float alpha) {
}
