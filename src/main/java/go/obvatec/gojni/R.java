package go.obvatec.gojni;

public final class R {
}
