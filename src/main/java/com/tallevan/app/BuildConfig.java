package com.tallevan.app;

/**
 * BuildConfig - 빌드 설정 값 클래스
 *
 * 현재 빌드 타입, 버전, 빌드 시간 등 빌드 정보를 상수로 제공합니다.
 */
public final class BuildConfig {
    // 앱의 패키지 이름
    public static final String APPLICATION_ID = "com.tallevan.app.preview";
    // 빌드 타입 값
    public static final String BUILD_TYPE = "preview";
    // 디버깅 플래그(문자열로 전달된 값을 불린으로 해석)
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // 버전 정보
    public static final String VERSION_NAME = "1.1.6";
    public static final int VERSION_CODE = 10;
    // 빌드 시간 라벨
    public static final String BUILD_TIME = "09-16 14:59";

    // 웹 디버그 on/off 플래그
    public static final boolean ENABLE_WEB_DEBUG = false;

    // 진단 정보 표시 여부
    public static final boolean SHOW_DIAGNOSTICS = false;
    // 개발 서버 주소
    public static final String DEV_SERVER = "https://dev.example/math/";
    // 로그인·웹앱 서버 주소
    public static final String LOGIN_URL = "https://mathapp.example/math/";

}
