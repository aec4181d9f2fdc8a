/*
 * Plain pair of float coordinates for one point of a dot chart, printed as px and py.
 */
package cn.torromex.appscomm.pedometer.model;

/**
 * 点状图的数据
 */
public class PointData{
    public float x;
    public float y;
    public PointData(){

    }
    public PointData(float px, float py){
        this.x = px;
        this.y = py;
    }

    @Override
    public String toString() {
        return "px:"+x+", py:"+y;
    }
}
