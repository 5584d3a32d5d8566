/*
 * Draws a radar chart of up to four score polygons over MeasureInfo.measure_count axes. The center
 * and axis end points come from integer resources chosen by screen height. Scores use a 0 to 100
 * scale in which 100 reaches the axis end. setValue fills scores and showData turns a polygon on
 * or off and requests a redraw. The arrays are created only in the two-argument constructor, which
 * is the one used when the view is inflated from layout XML.
 */
package com.renleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

// レーダーグラフ
public class Graph extends View {
	Point		mCenter;		// 中心点
	Point []	mEnd;			// 終端点
	/**
	 * Indexed [polygon 0..3][axis]; each polygon's color is mLineColor at the same index.
	 */
	int	 [][]	mValue;			// 各スコア値
	boolean []	mShow;			// 各スコアの表示・非表示
	
	int []		mLineColor;		// ラインの色
	
	// コンストラクタ
	public Graph(Context context) {
		super(context);
	}
	
	// コンストラクタ2
	public Graph(Context context, AttributeSet attrs) {
		super(context, attrs);
		int cnt = MeasureInfo.measure_count;	// レーダーの数
		// 中心点の設定
		mCenter = new Point();
		int []x;
		int []y;
		if (Resolution.height <= 600) {
			mCenter.x = this.getResources().getInteger(R.integer.graph_center_x_600);
			mCenter.y = this.getResources().getInteger(R.integer.graph_center_y_600);
			x = this.getResources().getIntArray(R.array.graph_x_600);
			y = this.getResources().getIntArray(R.array.graph_y_600);
		} else {
			mCenter.x = this.getResources().getInteger(R.integer.graph_center_x);
			mCenter.y = this.getResources().getInteger(R.integer.graph_center_y);
			x = this.getResources().getIntArray(R.array.graph_x);
			y = this.getResources().getIntArray(R.array.graph_y);
		}
		
		// The x and y resource arrays must have at least cnt entries each.
		mEnd = new Point[cnt];
		// 各終端点の設定
		for (int i = 0; i < cnt; i++) {
			mEnd[i] = new Point(x[i], y[i]);
		}
		// 各スコア値とスコア表示・非表示の初期化
		mValue = new int[4][cnt];
		
		// ラインの色を定義
		mLineColor = new int[] {
				0xFFF6FF00,		// スコア1
				0xFFFFFFFF,		// スコア2
				0xFFFD1313,		// スコア3
				0xFF12FF00,		// スコア4
		};
		
		mShow = new boolean[4];
	}
	
	// コンストラクタ3
	public Graph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// データを描く
	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setStrokeWidth(3);
		Point start = new Point();
		Point end = new Point();
		Point step = new Point();
		
		// Drawn from 3 down to 0, so polygon 0 is painted last and appears on top.
		for (int i = 3; i >= 0; i--) {
			if (mShow[i]) {
				p.setColor(mLineColor[i]);
				// step and start both begin at axis 0. The loop links each axis to the next, and
				// the final line closes the shape back to axis 0.
				step = getPos(mCenter, mEnd[0], 100, mValue[i][0]);
				start = getPos(mCenter, mEnd[0], 100, mValue[i][0]);
				canvas.drawCircle(start.x, start.y, 3, p);
				for (int j = 1; j < MeasureInfo.measure_count; j++) {
					end = getPos(mCenter, mEnd[j], 100, mValue[i][j]);
					canvas.drawLine(step.x, step.y, end.x, end.y, p);
					canvas.drawCircle(end.x, end.y, 3, p);
					step = end;
				}
				canvas.drawLine(start.x, start.y, step.x, step.y, p);
			}
		}
		super.onDraw(canvas);
	}
	
	// 中心点と終端点と点数の位置の取得
	public Point getPos(Point s, Point e, int max, int value) {
		Point d = new Point();
		
		// 差を取得
		d.x = e.x - s.x;
		d.y = e.y - s.y;
		// 点間の角度を取得
		double a = (double)d.y / (double)d.x;
		double theta = Math.atan(a);
		// 中心点から終端点までの長さを点数の割合で縮める
		double l = Math.sqrt(d.x * d.x + d.y * d.y)/max * value;
		Point pt = new Point();
		// atan returns angles in -90 to 90 degrees, so its cosine is never negative. The sign of
		// the x offset is therefore chosen by which side of the center the end point lies.
		if (e.x < s.x) {
			pt.x = (int)(s.x - Math.cos(theta) * l);
		} else {
			pt.x = (int)(Math.cos(theta) * l + s.x);
		}
		// y is scaled directly from the vertical difference, which places the point on the same
		// line as the x computation.
		pt.y = (int)((double)d.y / max * value + s.y);
		
		return pt;
	}
	
	// スコア値をセット
	public void setValue(int row, int col, int value) {
		// Negative scores are clamped to 0; no upper limit is applied.
		if (value < 0) {
			value = 0;
		}
		mValue[row][col] = value;
	}
	
	// データの表示（非表示）
	public void showData(boolean bShow, int row) {
		mShow[row] = bShow;
		// postInvalidate can be called from any thread to request a redraw.
		postInvalidate();
	}
}
