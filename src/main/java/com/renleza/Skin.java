/*
 * Builds a colored height-field mesh from a JPEG image and draws it with OpenGL ES 1.0 client
 * arrays. setData scales the decoded image down, asks data3d.make for one height byte per pixel,
 * and writes one vertex and color array: six axis-line vertices first, then each pixel paired with
 * the pixel one row below it. Both arrays are copied into direct native-order float buffers and
 * bound as the vertex and color pointers. draw renders nothing until setData has set mLoad.
 * Keratin mode changes the edge and low values passed to make and the base height offset.
 */
package com.renleza;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 3D model of skin
 */
class Skin {

	/**
	 * Set in setData by integer division of the source size, so 640x480 at scale 2 gives 320x240.
	 */
	int mWidth;
	int mHeight;
	int inter = 1;	//vertex interval

	/**
	 * 18 floats for the six axis vertices at three coordinates each; the color size is 24 floats
	 * for those six vertices at RGBA.
	 */
	int line_ver_size = 3 * 2 * 3;	//vertex line
	int line_clr_size = 2 * 4 * 3;

	String mSkinImage;

	/**
	 * Becomes true only after setData has bound both arrays; draw checks it.
	 */
	boolean mLoad = false;

	boolean mKeratinMode;

	public Skin(String strSkinImage, boolean bKeratinMode) {
		mSkinImage = strSkinImage;
		mKeratinMode = bKeratinMode;
	}

	/**
	 * setting up 3d skin, scale_factor divide image in length side
	 * @param gl
	 * @param scale_factor
	 */
	public void setData(GL10 gl, int org_width, int org_height, int scale_factor) {
		byte[] img = null;

		if (mSkinImage != null)
			img = jpegProcess.jpegDecode(mSkinImage);

		mWidth = org_width/scale_factor;
		mHeight = org_height/scale_factor;

		byte[] res = new byte[mWidth*mHeight*3];

		data3d.scaledown(img, res, org_width, org_height, scale_factor);

		//res to grayscale
		byte[] grayres = new byte[mWidth*mHeight];

		float edge, low;
		if (mKeratinMode) {
			edge = 0.15f;
			low = 0f;
		} else {
			edge = 1f;
			low = 0.005f;
		}
		data3d.make(res, grayres,mWidth,mHeight,6,5, edge, low);

		// Each grid pixel stores two vertices (itself and the pixel below), so it takes 6 vertex
		// floats and 8 color floats after the axis block.
		float[] aVertices = new float[mWidth*mHeight*3*2 + line_ver_size];
		float[] aColors = new float[mWidth*mHeight*4*2 + line_clr_size];

		//axis
		aVertices[0]=-160; aVertices[ 1]=0;  aVertices[ 2]=0;
		aVertices[3]=160; aVertices[ 4]=0;   aVertices[ 5]=0;

		aVertices[6]=0;   aVertices[ 7]=-160;aVertices[ 8]=0;
		aVertices[9]=0;  aVertices[ 10]=160; aVertices[11]=0;

		aVertices[12]=0; aVertices[13]=0; aVertices[14]=-160;
		aVertices[15]=0; aVertices[16]=0; aVertices[17]=160;


		//color for each axis
		aColors[0]=0;  aColors[ 1]=0;  aColors[ 2]=1;   aColors[3]=1;
		aColors[4]=0;  aColors[ 5]=0;  aColors[ 6]=1;   aColors[7]=1;

		aColors[8]=1;  aColors[9]=0;   aColors[10]=0;   aColors[11]=1;
		aColors[12]=1; aColors[13]=0; aColors[14]=0;   aColors[15]=1;

		aColors[16]=0; aColors[17]=1; aColors[18]=0;   aColors[19]=1;
		aColors[20]=0; aColors[21]=1; aColors[22]=0;   aColors[23]=1;

		// Shifts the 0..255 height byte down, so z spans -100..155, or -200..55 in keratin mode.
		int bz = 100;
		if ( mKeratinMode ) {
			bz = 200;
		}

		// Stops one row short because each pixel is paired with the pixel one row below (pos +=
		// mWidth).
		for (int i=0;i<mHeight-1;i++){
			for (int j=0;j<mWidth;j++){
				//skin surface
				int pos = mWidth*i + j;
				int pos3 = pos*3;
				// With mWidth 320, i=1 and j=0 give pos 320 and pos_v 320*6+18 = 1938.
				int pos_v = pos*3*2 + line_ver_size;
				int pos_c = pos*4*2 + line_clr_size;

				//vertex
				aVertices[pos_v] = (float)(j-mWidth/2);
				// Centers the grid on the origin: for width 320, x runs from -160 to 159.
				aVertices[pos_v+1] = (float)(i-mHeight/2);
				aVertices[pos_v+2] = (float)(grayres[pos]&0xFF) - bz;

				aColors[pos_c]=(float)(res[pos3]&0xFF)/255;
				aColors[pos_c+1]=(float)(res[pos3+1]&0xFF)/255;
				aColors[pos_c+2]=(float)(res[pos3+2]&0xFF)/255;
				aColors[pos_c+3]=1f;

				pos += mWidth;
				pos3 = pos*3;

				//vertex
				aVertices[pos_v+3] = aVertices[pos_v];
				// The second vertex sits one row down in y, which matches pos+mWidth while inter
				// is 1.
				aVertices[pos_v+4] = aVertices[pos_v+1]+inter;
				aVertices[pos_v+5] = (float)(grayres[pos]&0xFF) - bz;

				aColors[pos_c+4]=(float)(res[pos3]&0xFF)/255;
				aColors[pos_c+5]=(float)(res[pos3+1]&0xFF)/255;
				aColors[pos_c+6]=(float)(res[pos3+2]&0xFF)/255;
				aColors[pos_c+7]=1f;
			}
		}

		//color buffer
		ByteBuffer cbb = ByteBuffer.allocateDirect((aColors.length)*4);
		cbb.order(ByteOrder.nativeOrder());
		FloatBuffer fbColors = cbb.asFloatBuffer();
		fbColors.put(aColors);
		fbColors.position(0);

		//vertex buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect((aVertices.length)*4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer fbVertices = vbb.asFloatBuffer();
		fbVertices.put(aVertices);
		fbVertices.position(0);

		// Stride 0 means tightly packed: 3 floats per vertex and 4 per color.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fbVertices);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fbColors);

		mLoad = true;
	}

	public void draw(GL10 gl) {
		if (mLoad) {
			gl.glLineWidth(2.0f);
			// One two-vertex line per axis, using the first six vertices: x is blue, y is red and
			// z is green.
			gl.glDrawArrays(GL10.GL_LINES, 0, 2);
			gl.glDrawArrays(GL10.GL_LINES, 2, 2);
			gl.glDrawArrays(GL10.GL_LINES, 4, 2);
			// Each strip takes mWidth vertex pairs that alternate between row i and row i+1, so it
			// forms one band of triangles.
			int cnt = mWidth*2;
			for (int i=0;i<mHeight;++i){
				// One strip per grid row, starting after the six axis vertices at the row's first
				// vertex pair.
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mWidth*i*2+line_ver_size/3, cnt);
			}
		}
	}
}
