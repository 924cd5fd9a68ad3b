package fi.quadatro.seecloud;

public final class BuildConfig {
}
