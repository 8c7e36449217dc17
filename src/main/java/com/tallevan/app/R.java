package com.tallevan.app;

/**
 * R.java - 리소스 ID 관리 클래스
 * 
 * 이 클래스의 의미:
 * - Android 앱에서 사용하는 리소스(문자열, 이미지, 스타일 등)의 ID를 관리합니다.
 * 
 * 왜 필요한가요?
 * - 리소스 ID를 하드코딩하지 않고 R 클래스를 통해 참조할 수 있습니다.
 * 
 * 어떤 일을 하나요?
 * - 문자열 리소스 ID 제공 (R.string.app_name)
 * - 앱 테마 스타일 ID 제공 (R.style.Theme_StarMath)
 * 
 * 간단한 동작 방식:
 * 1. Android 리소스 시스템이 각 리소스에 고유 ID를 할당합니다.
 * 2. R 클래스는 이 ID들을 정적 필드로 제공합니다.
 * 3. 코드에서 R.string.app_name 같은 형태로 참조하면 해당 리소스를 가져올 수 있습니다.
 */
public final class R {
    private R() {} // 인스턴스 생성 방지 (유틸리티 클래스)
    
    /**
     * string 클래스의 의미:
     * - 문자열 리소스의 ID를 관리합니다.
     * 
     * 어떤 일을 하나요?
     * - app_name: 앱 이름 문자열의 ID 제공
     */
    public static final class string {
        private string() {} // 인스턴스 생성 방지
        
        /**
         * app_name: 앱 이름 문자열
         * 
         * 사용 예: getString(R.string.app_name)
         */
        public static int app_name = 0x7f0e001c;
    }
    
    /**
     * style 클래스의 의미:
     * - 앱 테마 스타일의 ID를 관리합니다.
     * 
     * 어떤 일을 하나요?
     * - Theme_StarMath: 앱 테마 ID 제공
     */
    public static final class style {
        private style() {} // 인스턴스 생성 방지
        
        /**
         * Theme_StarMath: 앱의 기본 테마
         */
        public static int Theme_StarMath = 0x7f0f010a;
    }

    /**
     * raw 클래스의 의미:
     * - res/raw 디렉토리의 리소스 ID를 제공합니다.
     */
    public static final class raw {
        private raw() {}
        public static int web_app_manifest = 0x7f0d0004;
    }

    /**
     * drawable 클래스의 의미:
     * - res/drawable 디렉토리의 리소스 ID를 제공합니다.
     */
    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f070083;
        public static int shortcut_legacy_background = 0x7f070082;
        // 알림 아이콘 리소스 ID
        public static int ic_notification_icon = 0x7f070073;
        public static int ic_notification_star = 0x7f070074;
    }

    /**
     * mipmap 클래스의 의미:
     * - res/mipmap 디렉토리의 리소스 ID를 제공합니다.
     * - 앱의 아이콘 리소스를 관리합니다.
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_maskable = 0x7f0c0001;
    }

    /**
     * xml 클래스의 의미:
     * - res/xml 디렉토리의 리소스 ID를 제공합니다.
     */
    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f110005;
        public static int filepaths = 0x7f110003;
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110002;
    }

    /**
     * color 클래스의 의미:
     * - 색상 리소스의 ID를 제공합니다.
     */
    public static final class color {
        private color() {}
        public static int shortcut_background = 0x7f050060;
    }
}
