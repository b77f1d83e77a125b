/*
 * Immutable 3D point with double coordinates and an integer index.
 */
package app.face.core;

/**
 * 用来表示 3D 空间中的一个点.
 */
public final class Point3D {
  public final double x;
  public final double y;
  public final double z;
  public final int index; // 原本的索引

  public Point3D(double x, double y, double z, int idx, float kps) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.index = idx;
  }
}
