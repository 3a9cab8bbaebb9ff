-- 测试场景：核算组织 100（账簿 30，当前期间 202612），生产组织 101、102，两个成本中心、两个成本核算对象
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (100, 'ORG100', '核算组织'), (101, 'MFG101', '工厂一'), (102, 'MFG102', '工厂二');
-- 核算组织 100 管辖生产组织 101
INSERT INTO t_bos_orgrelation (fid, ffromorgid, ffromfunc, ftoorgid, ftofunc) VALUES (11, 100, '10', 101, '04');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (1, 'CNY', '人民币', 2);
INSERT INTO t_bd_period (fid, fnumber, fname, fbegindate, fenddate, fperiodtypeid) VALUES
 (202611, '202611', '2026年11期', '2026-11-01', '2026-11-30 23:59:59', 1),
 (202612, '202612', '2026年12期', '2026-12-01', '2026-12-31 23:59:59', 1);
INSERT INTO t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) VALUES (10, 'P01', '核算政策', 1, 1);
INSERT INTO t_cad_costtype (fid, fnumber, fname, fmasterid, ftype, fenable) VALUES (20, 'CT01', '标准成本', 20, '0', '1');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fcosttypeid, fcalpolicyid, fismainaccount, fenable, fenablestandardcost)
 VALUES (30, 'ACC01', '标准成本账簿', 100, 20, 10, TRUE, TRUE, TRUE);
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (35, 100);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fstartperiodid, fcalpolicyid, fisenabled)
 VALUES (351, 35, 1, 30, 202612, 202611, 10, TRUE);
INSERT INTO t_sca_startstdcost (fid, forgid, fappnum) VALUES (36, 100, 'sca');
INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES (361, 36, 1, 30, TRUE, TRUE);
INSERT INTO t_bos_costcenter (fid, fnumber, fname, fmasterid, faccountorgid) VALUES (40, 'CC01', '一车间', 40, 100), (41, 'CC02', '二车间', 41, 100);
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid) VALUES
 (50, 'P50', '产品甲', 50), (51, 'P51', '产品乙', 51), (60, 'M60', '材料一', 60), (61, 'M61', '材料二', 61);
INSERT INTO t_cad_element (fid, fnumber, fname, fmasterid) VALUES (70, 'E01', '直接材料', 70), (71, 'E02', '制造费用', 71);
INSERT INTO t_cad_subelement (fid, fnumber, fname, fmasterid, ftype) VALUES (80, 'SE01', '材料', 80, '001'), (81, 'SE02', '制造费用', 81, '003');
INSERT INTO t_cad_elementdetail (fid, fsubelementid, felementid) VALUES (85, 80, 70), (86, 81, 71);
INSERT INTO t_cad_resource (fid, fnumber, fname) VALUES (90, 'R01', '机器工时');
-- 工单：两行，分属两个成本中心
INSERT INTO t_pom_mftorder (fid, fbillno, forgid) VALUES (800, 'MO-001', 101);
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype, fclosetime, fclosebookdate, ftransmittime) VALUES
 (900, 800, 1, 'C', '2026-12-20', '2026-12-20', '2026-12-01'),
 (901, 800, 2, 'C', '2026-12-21', '2026-12-21', '2026-12-01');
INSERT INTO t_cad_costobject (fid, fnumber, fname, fprobill, forgid, fcostcenterid, fsotype, fbillstatus, fbizstatus, fsrcbillnumber, fsrcbillrow,
 fmanuorgid, fmaterialid, fmainproobjid, fproducttype) VALUES
 (500, 'CO500', '产品甲对象', 900, 100, 40, 'PB', 'C', 'A', 'MO-001', 1, 101, 50, 500, 'C'),
 (501, 'CO501', '产品乙对象', 901, 100, 41, 'PB', 'C', 'A', 'MO-001', 2, 101, 51, 501, 'C');
-- 标准成本（生效卷算结果，单位产品的标准金额）：产品甲 材料100+费用20，产品乙 材料120+费用25，材料二 120
INSERT INTO t_cad_calceffectiveresult (fid, fkeycol, fkeycolid, fmatcostid, fismaindata, fmaterialid, feffectdate, fexpdate, fcosttypeid) VALUES
 (3050, '', 0, 5050, 1, 50, '2026-01-01', '2999-12-31', 20),
 (3051, '', 0, 5051, 1, 51, '2026-01-01', '2999-12-31', 20),
 (3061, '', 0, 6061, 1, 61, '2026-01-01', '2999-12-31', 20);
INSERT INTO t_cad_calceffectiveresultentry (fentryid, fid, fseq, fsubmaterialid, felementid, fsubelementid, fstdprice, fqty, fresourceid, fcalcbasis, fdatatype) VALUES
 (30501, 3050, 1, 60, 70, 80, 100, 1, 0, '', '2'),
 (30502, 3050, 2, 0, 71, 81, 20, 2, 90, '', '2'),
 (30511, 3051, 1, 61, 70, 80, 120, 1, 0, '', '2'),
 (30512, 3051, 2, 0, 71, 81, 25, 1, 90, '', '2'),
 (30611, 3061, 1, 61, 70, 80, 120, 1, 0, '', '2');
-- 材料耗费分配：对象500 实际分项 10×100，对象501 取标准分项 5×120
INSERT INTO t_sca_matalloc (fid, fmanuorgid, forgid, fcostaccountid, fcurrencyid, fperiodid, fmaterialid, fkeycol, fkeycolid, fmatcostinfoid, fallocstatus, fappnum, fbizdate, fcostobjectid) VALUES
 (600, 101, 100, 30, 1, 202612, 60, '', 0, 0, '2', 'sca', '2026-12-10', 500),
 (601, 101, 100, 30, 1, 202612, 61, '', 0, 6061, '2', 'sca', '2026-12-10', 501);
INSERT INTO t_sca_matallocentry (fentryid, fid, fseq, fcostobejctentryid, fqty, famount, felemententryid, fsubelemententryid) VALUES
 (6001, 600, 1, 500, 10, 1000, 70, 80),
 (6011, 601, 1, 501, 5, 600, 70, 80);
INSERT INTO t_sca_matallocsubentry (fdetailid, fentryid, fseq, fsubmaterialid, felementid, fsubelementid, fstandardamt, fsubqty, fresourceid, fcalcbasis) VALUES
 (60011, 6001, 1, 60, 70, 80, 1000, 10, 0, '');
-- 资源耗费吸收：对象500 费用200，对象501 费用150
INSERT INTO t_sca_resourceabsorb (fid, forgid, fcostaccountid, fperiodid, fcostobjectid, fmaterialid, fresourceid, fsourcetype, fcalcbasis, fkeycol, fkeycolid) VALUES
 (700, 100, 30, 202612, 500, 0, 90, 'R', '', '', 0),
 (701, 100, 30, 202612, 501, 0, 90, 'R', '', '', 0);
INSERT INTO t_sca_resourceabsorbentry (fentryid, fid, fseq, felementid, fsubelementid, fqty, fbaseunit, famount) VALUES
 (7001, 700, 1, 71, 81, 20, '', 200),
 (7011, 701, 1, 71, 81, 6, '', 150);
-- 计划产量与完工入库：对象500 计划10 完工8，对象501 计划5 完工5
INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fbillstatus, fbizdate, fappnum, fqty, fmanuorgid, fcostcenterid) VALUES
 (740, 500, 100, 'C', '2026-12-01', 'sca', 10, 101, 40),
 (741, 501, 100, 'C', '2026-12-01', 'sca', 5, 101, 41);
INSERT INTO t_cad_factnedoutputbill (fid, forgid, fmanuorgid, fcostcenterid, fbookdate, fbillstatus, fappnum, fsrcauditdate) VALUES
 (750, 100, 101, 40, '2026-12-15', 'C', 'sca', '2026-12-15'),
 (751, 100, 101, 41, '2026-12-16', 'C', 'sca', '2026-12-16');
INSERT INTO t_cad_factnedoutputbillentry (fentryid, fid, fseq, fcostobjectid, fqty) VALUES (7501, 750, 1, 500, 8), (7511, 751, 1, 501, 5);
INSERT INTO t_cad_factnedoutputbillcost (fdetailid, fentryid, fseq, fcostaccountid, fentrykeycol, fentrykeycolid, fmatcostid, fsubelementid, famount) VALUES
 (7502, 7501, 1, 30, '', 0, 5050, 80, 800), (7503, 7501, 2, 30, '', 0, 5050, 81, 160),
 (7512, 7511, 1, 30, '', 0, 5051, 80, 600), (7513, 7511, 2, 30, '', 0, 5051, 81, 125);
-- 已有的完工结算计算报告：单独运行一批计算任务（calcTask）时引用
INSERT INTO t_sca_calcreport (fid, ftaskname, forgid, fcostaccountid, fcurrencyid, fperiodid) VALUES (1690, '完工产品结算', 100, 30, 1, 202612);
