package go.zenvilio.gojni;

public final class R {
	private R() {
	}
}
