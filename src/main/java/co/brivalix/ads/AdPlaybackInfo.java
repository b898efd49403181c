/*
 * Holds a video's playhead and length in milliseconds and converts them to seconds or a position
 * fraction; a zero length gives NaN or infinity.
 */
package co.brivalix.ads;

public class AdPlaybackInfo{
	public int playheadMillis;
	public int lengthMillis;
	public String mediaUrl;
	
	public float GetLengthInSeconds(){
		return lengthMillis / 1000.0f;
	}
	
	public float GetNormalizedPosition(){
		return (GetPlayheadInSeconds()) / (GetLengthInSeconds());
	}
	
	public float GetPlayheadInSeconds(){
		return playheadMillis / 1000.0f;
	}
}
