/*
 * Analytics event whose type is set to SessionStart on construction.
 */
package co.brivalix.analytics;

public class SessionStartEvent extends AnalyticsEvent {
	public SessionStartEvent()
	{
		super();
		this.type = "SessionStart";
	}
}
