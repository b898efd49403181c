/*
 * Presents a TextureWebView's texture as a Texture, taking its GL name from the view and binding
 * it to the external OES target. UpdateTexture pulls a new frame only when the view reports it is
 * dirty, first unbinding the external target from units 0 and 1.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.TextureWebView;

public class WebTexture extends Texture {
	private TextureWebView webView;
	
	public WebTexture(TextureWebView webView){
		this.webView = webView;
		hasMipmaps = false;
		// The GL name is owned by the web view; no texture is generated here.
		this.glId = webView.GetTextureID();
		BrivalixSDK.Log.v("Assinged web tex GL ID:" + glId);
	}
	
	@Override
	public void Bind(int unit){			
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0+unit);
		// Binding to the external target means shaders must sample this texture through
		// samplerExternalOES rather than sampler2D.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glId);
	}
	public void UpdateTexture() {
		GLDB.ClearError();
		// Any non-zero dirty value triggers an update.
		if(webView.GetIsDirty() != 0){
			// Unbind the external texture from units 0 and 1 before updating it
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			
			//Update texture data from the web view's surface
			webView.UpdateTexImage();
			
			// The active unit is still 1 here, so this unbinds the external target on unit 1
			// again.
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLDB.LogError("glError in webText UpdateTExture");
		}
	}
}
