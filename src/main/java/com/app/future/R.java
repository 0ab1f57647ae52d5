package com.app.future;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099744;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_banderas_ad = 2131230799;
        public static int assets_banderas_ae = 2131230800;
        public static int assets_banderas_af = 2131230801;
        public static int assets_banderas_ag = 2131230802;
        public static int assets_banderas_ai = 2131230803;
        public static int assets_banderas_al = 2131230804;
        public static int assets_banderas_am = 2131230805;
        public static int assets_banderas_ao = 2131230806;
        public static int assets_banderas_aq = 2131230807;
        public static int assets_banderas_ar = 2131230808;
        public static int assets_banderas_as = 2131230809;
        public static int assets_banderas_at = 2131230810;
        public static int assets_banderas_au = 2131230811;
        public static int assets_banderas_aw = 2131230812;
        public static int assets_banderas_ax = 2131230813;
        public static int assets_banderas_az = 2131230814;
        public static int assets_banderas_ba = 2131230815;
        public static int assets_banderas_bb = 2131230816;
        public static int assets_banderas_bd = 2131230817;
        public static int assets_banderas_be = 2131230818;
        public static int assets_banderas_bf = 2131230819;
        public static int assets_banderas_bg = 2131230820;
        public static int assets_banderas_bh = 2131230821;
        public static int assets_banderas_bi = 2131230822;
        public static int assets_banderas_bj = 2131230823;
        public static int assets_banderas_bl = 2131230824;
        public static int assets_banderas_bm = 2131230825;
        public static int assets_banderas_bn = 2131230826;
        public static int assets_banderas_bo = 2131230827;
        public static int assets_banderas_bq = 2131230828;
        public static int assets_banderas_br = 2131230829;
        public static int assets_banderas_bs = 2131230830;
        public static int assets_banderas_bt = 2131230831;
        public static int assets_banderas_bv = 2131230832;
        public static int assets_banderas_bw = 2131230833;
        public static int assets_banderas_by = 2131230834;
        public static int assets_banderas_bz = 2131230835;
        public static int assets_banderas_ca = 2131230836;
        public static int assets_banderas_cc = 2131230837;
        public static int assets_banderas_cd = 2131230838;
        public static int assets_banderas_cf = 2131230839;
        public static int assets_banderas_cg = 2131230840;
        public static int assets_banderas_ch = 2131230841;
        public static int assets_banderas_ci = 2131230842;
        public static int assets_banderas_ck = 2131230843;
        public static int assets_banderas_cl = 2131230844;
        public static int assets_banderas_cm = 2131230845;
        public static int assets_banderas_cn = 2131230846;
        public static int assets_banderas_co = 2131230847;
        public static int assets_banderas_cp = 2131230848;
        public static int assets_banderas_cr = 2131230849;
        public static int assets_banderas_cu = 2131230850;
        public static int assets_banderas_cv = 2131230851;
        public static int assets_banderas_cw = 2131230852;
        public static int assets_banderas_cx = 2131230853;
        public static int assets_banderas_cy = 2131230854;
        public static int assets_banderas_cz = 2131230855;
        public static int assets_banderas_de = 2131230856;
        public static int assets_banderas_dg = 2131230857;
        public static int assets_banderas_dj = 2131230858;
        public static int assets_banderas_dk = 2131230859;
        public static int assets_banderas_dm = 2131230860;
        public static int assets_banderas_do = 2131230861;
        public static int assets_banderas_dz = 2131230862;
        public static int assets_banderas_ec = 2131230863;
        public static int assets_banderas_ee = 2131230864;
        public static int assets_banderas_eg = 2131230865;
        public static int assets_banderas_eh = 2131230866;
        public static int assets_banderas_er = 2131230867;
        public static int assets_banderas_es = 2131230868;
        public static int assets_banderas_et = 2131230869;
        public static int assets_banderas_eu = 2131230870;
        public static int assets_banderas_fi = 2131230871;
        public static int assets_banderas_fj = 2131230872;
        public static int assets_banderas_fk = 2131230873;
        public static int assets_banderas_fm = 2131230874;
        public static int assets_banderas_fo = 2131230875;
        public static int assets_banderas_fr = 2131230876;
        public static int assets_banderas_ga = 2131230877;
        public static int assets_banderas_gb = 2131230878;
        public static int assets_banderas_gd = 2131230879;
        public static int assets_banderas_ge = 2131230880;
        public static int assets_banderas_gf = 2131230881;
        public static int assets_banderas_gg = 2131230882;
        public static int assets_banderas_gh = 2131230883;
        public static int assets_banderas_gi = 2131230884;
        public static int assets_banderas_gl = 2131230885;
        public static int assets_banderas_gm = 2131230886;
        public static int assets_banderas_gn = 2131230887;
        public static int assets_banderas_gp = 2131230888;
        public static int assets_banderas_gq = 2131230889;
        public static int assets_banderas_gr = 2131230890;
        public static int assets_banderas_gs = 2131230891;
        public static int assets_banderas_gt = 2131230892;
        public static int assets_banderas_gu = 2131230893;
        public static int assets_banderas_gw = 2131230894;
        public static int assets_banderas_gy = 2131230895;
        public static int assets_banderas_hk = 2131230896;
        public static int assets_banderas_hm = 2131230897;
        public static int assets_banderas_hn = 2131230898;
        public static int assets_banderas_hr = 2131230899;
        public static int assets_banderas_ht = 2131230900;
        public static int assets_banderas_hu = 2131230901;
        public static int assets_banderas_ic = 2131230902;
        public static int assets_banderas_id = 2131230903;
        public static int assets_banderas_ie = 2131230904;
        public static int assets_banderas_il = 2131230905;
        public static int assets_banderas_im = 2131230906;
        public static int assets_banderas_in = 2131230907;
        public static int assets_banderas_io = 2131230908;
        public static int assets_banderas_iq = 2131230909;
        public static int assets_banderas_ir = 2131230910;
        public static int assets_banderas_is = 2131230911;
        public static int assets_banderas_it = 2131230912;
        public static int assets_banderas_je = 2131230913;
        public static int assets_banderas_jm = 2131230914;
        public static int assets_banderas_jo = 2131230915;
        public static int assets_banderas_jp = 2131230916;
        public static int assets_banderas_ke = 2131230917;
        public static int assets_banderas_kg = 2131230918;
        public static int assets_banderas_kh = 2131230919;
        public static int assets_banderas_ki = 2131230920;
        public static int assets_banderas_km = 2131230921;
        public static int assets_banderas_kn = 2131230922;
        public static int assets_banderas_kp = 2131230923;
        public static int assets_banderas_kr = 2131230924;
        public static int assets_banderas_kw = 2131230925;
        public static int assets_banderas_ky = 2131230926;
        public static int assets_banderas_kz = 2131230927;
        public static int assets_banderas_la = 2131230928;
        public static int assets_banderas_lb = 2131230929;
        public static int assets_banderas_lc = 2131230930;
        public static int assets_banderas_li = 2131230931;
        public static int assets_banderas_lk = 2131230932;
        public static int assets_banderas_lr = 2131230933;
        public static int assets_banderas_ls = 2131230934;
        public static int assets_banderas_lt = 2131230935;
        public static int assets_banderas_lu = 2131230936;
        public static int assets_banderas_lv = 2131230937;
        public static int assets_banderas_ly = 2131230938;
        public static int assets_banderas_ma = 2131230939;
        public static int assets_banderas_mc = 2131230940;
        public static int assets_banderas_md = 2131230941;
        public static int assets_banderas_me = 2131230942;
        public static int assets_banderas_mf = 2131230943;
        public static int assets_banderas_mg = 2131230944;
        public static int assets_banderas_mh = 2131230945;
        public static int assets_banderas_mk = 2131230946;
        public static int assets_banderas_ml = 2131230947;
        public static int assets_banderas_mm = 2131230948;
        public static int assets_banderas_mn = 2131230949;
        public static int assets_banderas_mo = 2131230950;
        public static int assets_banderas_mp = 2131230951;
        public static int assets_banderas_mq = 2131230952;
        public static int assets_banderas_mr = 2131230953;
        public static int assets_banderas_ms = 2131230954;
        public static int assets_banderas_mt = 2131230955;
        public static int assets_banderas_mu = 2131230956;
        public static int assets_banderas_mv = 2131230957;
        public static int assets_banderas_mw = 2131230958;
        public static int assets_banderas_mx = 2131230959;
        public static int assets_banderas_my = 2131230960;
        public static int assets_banderas_mz = 2131230961;
        public static int assets_banderas_na = 2131230962;
        public static int assets_banderas_nc = 2131230963;
        public static int assets_banderas_ne = 2131230964;
        public static int assets_banderas_nf = 2131230965;
        public static int assets_banderas_ng = 2131230966;
        public static int assets_banderas_ni = 2131230967;
        public static int assets_banderas_nl = 2131230968;
        public static int assets_banderas_no = 2131230969;
        public static int assets_banderas_np = 2131230970;
        public static int assets_banderas_nr = 2131230971;
        public static int assets_banderas_nu = 2131230972;
        public static int assets_banderas_nz = 2131230973;
        public static int assets_banderas_om = 2131230974;
        public static int assets_banderas_pa = 2131230975;
        public static int assets_banderas_pc = 2131230976;
        public static int assets_banderas_pe = 2131230977;
        public static int assets_banderas_pf = 2131230978;
        public static int assets_banderas_pg = 2131230979;
        public static int assets_banderas_ph = 2131230980;
        public static int assets_banderas_pk = 2131230981;
        public static int assets_banderas_pl = 2131230982;
        public static int assets_banderas_pm = 2131230983;
        public static int assets_banderas_pn = 2131230984;
        public static int assets_banderas_pr = 2131230985;
        public static int assets_banderas_ps = 2131230986;
        public static int assets_banderas_pt = 2131230987;
        public static int assets_banderas_pw = 2131230988;
        public static int assets_banderas_py = 2131230989;
        public static int assets_banderas_qa = 2131230990;
        public static int assets_banderas_re = 2131230991;
        public static int assets_banderas_ro = 2131230992;
        public static int assets_banderas_rs = 2131230993;
        public static int assets_banderas_ru = 2131230994;
        public static int assets_banderas_rw = 2131230995;
        public static int assets_banderas_sa = 2131230996;
        public static int assets_banderas_sb = 2131230997;
        public static int assets_banderas_sc = 2131230998;
        public static int assets_banderas_sd = 2131230999;
        public static int assets_banderas_se = 2131231000;
        public static int assets_banderas_sg = 2131231001;
        public static int assets_banderas_sh = 2131231002;
        public static int assets_banderas_si = 2131231003;
        public static int assets_banderas_sj = 2131231004;
        public static int assets_banderas_sk = 2131231005;
        public static int assets_banderas_sl = 2131231006;
        public static int assets_banderas_sm = 2131231007;
        public static int assets_banderas_sn = 2131231008;
        public static int assets_banderas_so = 2131231009;
        public static int assets_banderas_sr = 2131231010;
        public static int assets_banderas_ss = 2131231011;
        public static int assets_banderas_st = 2131231012;
        public static int assets_banderas_sv = 2131231013;
        public static int assets_banderas_sx = 2131231014;
        public static int assets_banderas_sy = 2131231015;
        public static int assets_banderas_sz = 2131231016;
        public static int assets_banderas_tc = 2131231017;
        public static int assets_banderas_td = 2131231018;
        public static int assets_banderas_tf = 2131231019;
        public static int assets_banderas_tg = 2131231020;
        public static int assets_banderas_th = 2131231021;
        public static int assets_banderas_tj = 2131231022;
        public static int assets_banderas_tk = 2131231023;
        public static int assets_banderas_tl = 2131231024;
        public static int assets_banderas_tm = 2131231025;
        public static int assets_banderas_tn = 2131231026;
        public static int assets_banderas_to = 2131231027;
        public static int assets_banderas_tr = 2131231028;
        public static int assets_banderas_tt = 2131231029;
        public static int assets_banderas_tv = 2131231030;
        public static int assets_banderas_tw = 2131231031;
        public static int assets_banderas_tz = 2131231032;
        public static int assets_banderas_ua = 2131231033;
        public static int assets_banderas_ug = 2131231034;
        public static int assets_banderas_um = 2131231035;
        public static int assets_banderas_un = 2131231036;
        public static int assets_banderas_us = 2131231037;
        public static int assets_banderas_uy = 2131231038;
        public static int assets_banderas_uz = 2131231039;
        public static int assets_banderas_va = 2131231040;
        public static int assets_banderas_vc = 2131231041;
        public static int assets_banderas_ve = 2131231042;
        public static int assets_banderas_vg = 2131231043;
        public static int assets_banderas_vi = 2131231044;
        public static int assets_banderas_vn = 2131231045;
        public static int assets_banderas_vu = 2131231046;
        public static int assets_banderas_wf = 2131231047;
        public static int assets_banderas_ws = 2131231048;
        public static int assets_banderas_xk = 2131231049;
        public static int assets_banderas_xx = 2131231050;
        public static int assets_banderas_ye = 2131231051;
        public static int assets_banderas_yt = 2131231052;
        public static int assets_banderas_za = 2131231053;
        public static int assets_banderas_zm = 2131231054;
        public static int assets_banderas_zw = 2131231055;
        public static int assets_blobazul = 2131231056;
        public static int assets_blobblanca = 2131231057;
        public static int assets_brand_future_icon = 2131231058;
        public static int assets_grain = 2131231059;
        public static int assets_icons_actor = 2131231060;
        public static int assets_icons_actor_e = 2131231061;
        public static int assets_icons_actrices = 2131231062;
        public static int assets_icons_actrices_e = 2131231063;
        public static int assets_icons_busqueda = 2131231064;
        public static int assets_icons_busqueda_e = 2131231065;
        public static int assets_icons_canales = 2131231066;
        public static int assets_icons_canales_e = 2131231067;
        public static int assets_icons_category_accion = 2131231068;
        public static int assets_icons_category_accion_e = 2131231069;
        public static int assets_icons_category_adultos2 = 2131231070;
        public static int assets_icons_category_adultos2_e = 2131231071;
        public static int assets_icons_category_animacion = 2131231072;
        public static int assets_icons_category_animacion_e = 2131231073;
        public static int assets_icons_category_belico = 2131231074;
        public static int assets_icons_category_belico_e = 2131231075;
        public static int assets_icons_category_cienciaficcion = 2131231076;
        public static int assets_icons_category_cienciaficcion_e = 2131231077;
        public static int assets_icons_category_comedia = 2131231078;
        public static int assets_icons_category_comedia_e = 2131231079;
        public static int assets_icons_category_crimen = 2131231080;
        public static int assets_icons_category_crimen_e = 2131231081;
        public static int assets_icons_category_documental = 2131231082;
        public static int assets_icons_category_documental_e = 2131231083;
        public static int assets_icons_category_familiar = 2131231084;
        public static int assets_icons_category_fantasia = 2131231085;
        public static int assets_icons_category_fantasia_e = 2131231086;
        public static int assets_icons_category_historia = 2131231087;
        public static int assets_icons_category_historia_e = 2131231088;
        public static int assets_icons_category_misterio = 2131231089;
        public static int assets_icons_category_misterio_e = 2131231090;
        public static int assets_icons_category_musica_e = 2131231091;
        public static int assets_icons_category_musical = 2131231092;
        public static int assets_icons_category_romance = 2131231093;
        public static int assets_icons_category_romance_e = 2131231094;
        public static int assets_icons_category_singenero = 2131231095;
        public static int assets_icons_category_singenero_e = 2131231096;
        public static int assets_icons_category_suspenso = 2131231097;
        public static int assets_icons_category_suspenso_e = 2131231098;
        public static int assets_icons_category_terror = 2131231099;
        public static int assets_icons_category_terror_e = 2131231100;
        public static int assets_icons_category_western = 2131231101;
        public static int assets_icons_category_western_e = 2131231102;
        public static int assets_icons_corazon_blanco = 2131231103;
        public static int assets_icons_estrenos = 2131231104;
        public static int assets_icons_estrenos_e = 2131231105;
        public static int assets_icons_favoritos = 2131231106;
        public static int assets_icons_favoritos_e = 2131231107;
        public static int assets_icons_generos = 2131231108;
        public static int assets_icons_generos_e = 2131231109;
        public static int assets_icons_peliculas = 2131231110;
        public static int assets_icons_peliculas_e = 2131231111;
        public static int assets_icons_plataformas = 2131231112;
        public static int assets_icons_plataformas_e = 2131231113;
        public static int assets_icons_recien_agregado = 2131231114;
        public static int assets_icons_recien_agregado_e = 2131231115;
        public static int assets_icons_recien_visto_e = 2131231116;
        public static int assets_icons_recien_vistos = 2131231117;
        public static int assets_icons_streaming = 2131231118;
        public static int assets_icons_streaming_e = 2131231119;
        public static int assets_icons_tendencia = 2131231120;
        public static int assets_icons_tendencia_e = 2131231121;
        public static int assets_icons_top = 2131231122;
        public static int assets_icons_top_e = 2131231123;
        public static int assets_sin_imagen_canal_noposter_en = 2131231124;
        public static int assets_sin_imagen_canal_noposter_es = 2131231125;
        public static int assets_sin_imagen_fplayer_canal_noposter_en = 2131231126;
        public static int assets_sin_imagen_fplayer_canal_noposter_es = 2131231127;
        public static int assets_sin_imagen_fplayer_peliculas_noposter_en = 2131231128;
        public static int assets_sin_imagen_fplayer_peliculas_noposter_es = 2131231129;
        public static int assets_sin_imagen_fplayer_serie_noposter_en = 2131231130;
        public static int assets_sin_imagen_fplayer_serie_noposter_es = 2131231131;
        public static int assets_sin_imagen_peliculas_noposter_en = 2131231132;
        public static int assets_sin_imagen_peliculas_noposter_es = 2131231133;
        public static int assets_sin_imagen_serie_noposter_en = 2131231134;
        public static int assets_sin_imagen_serie_noposter_es = 2131231135;
        public static int rn_edit_text_material = 2131231659;
        public static int tv_banner = 2131231663;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427341;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int beep = 2131820544;
        public static int keep = 2131820545;
        public static int login = 2131820546;
        public static int notificacion = 2131820547;
        public static int toque = 2131820548;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int react_native_dev_server_ip = 2131886351;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951623;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082688;
        public static int rutas_provider = 2132082690;

        private xml() {
        }
    }
}
