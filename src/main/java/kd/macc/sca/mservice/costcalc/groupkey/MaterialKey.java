/*
 * Identifies a material by id, version, auxpty and keycol, optionally narrowed by matCostId, for
 * use as a hash key. The two constructors differ only in matCostId. The five-argument one leaves
 * it at 0L, so its key equals one built with matCostId 0L or null. Null arguments keep the 0L or
 * "" defaults. equals, buildHashCode and toString all cover the same six fields, and hashCode
 * caches its first result.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 物料信息Key
 *
 */
public class MaterialKey {

    private Long materialId = 0L;
    private Long matVersionId = 0L;
    private Long auxptyId = 0L;
    private String keycol = "";
    private Long keycolId = 0L;
    /**
     * Part of equals and hashCode, so keys for the same material with different matCostId values
     * are distinct.
     */
    private Long matCostId = 0L;// 成本项目

    private Integer hashcode;

    /**
     * Leaves matCostId at its 0L default; the other null arguments also keep 0L or "".
     */
    public MaterialKey(Long materialId, Long matVersionId, Long auxptyId, String keycol, Long keycolId) {
        if (materialId != null) {
            this.materialId = materialId;
        }
        if (matVersionId != null) {
            this.matVersionId = matVersionId;
        }
        if (auxptyId != null) {
            this.auxptyId = auxptyId;
        }
        if (keycol != null) {
            this.keycol = keycol;
        }
        if (keycolId != null) {
            this.keycolId = keycolId;
        }
    }

    /**
     * Same null handling as the five-argument constructor; a null matCostId keeps 0L.
     */
    public MaterialKey(Long materialId, Long matVersionId, Long auxptyId, String keycol, Long keycolId, Long matCostId) {
        if (materialId != null) {
            this.materialId = materialId;
        }
        if (matVersionId != null) {
            this.matVersionId = matVersionId;
        }
        if (auxptyId != null) {
            this.auxptyId = auxptyId;
        }
        if (keycol != null) {
            this.keycol = keycol;
        }
        if (keycolId != null) {
            this.keycolId = keycolId;
        }
        if (matCostId != null) {
            this.matCostId = matCostId;
        }
    }

    public Long getMaterialId() {
        return materialId;
    }

    /**
     * Setters store null as given and do not reset the cached hash, so a key must not change after
     * it is put in a hash map.
     */
    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public void setMatVersionId(Long matVersionId) {
        this.matVersionId = matVersionId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Long getKeycolId() {
        return keycolId;
    }

    public void setKeycolId(Long keycolId) {
        this.keycolId = keycolId;
    }

    public Long getMatCostId() {
        return matCostId;
    }

    public void setMatCostId(Long matCostId) {
        this.matCostId = matCostId;
    }

    @Override
    public int hashCode() {
        // Computed once on first call, then returned unchanged.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MaterialKey)) {
            return false;
        }
        MaterialKey other = (MaterialKey) obj;
        // Same six fields as buildHashCode, so equal keys always produce equal hashes.
        return equalsValue(this.materialId, other.materialId)
                && equalsValue(this.matVersionId, other.matVersionId)
                && equalsValue(this.auxptyId, other.auxptyId)
                && equalsValue(this.keycol, other.keycol)
                && equalsValue(this.keycolId, other.keycolId)
                && equalsValue(this.matCostId, other.matCostId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("materialId").append("=").append(this.materialId).append(",");
        sb.append("matVersionId").append("=").append(this.matVersionId).append(",");
        sb.append("auxptyId").append("=").append(this.auxptyId).append(",");
        sb.append("keycol").append("=").append(this.keycol).append(",");
        sb.append("keycolId").append("=").append(this.keycolId).append(",");
        sb.append("matCostId").append("=").append(this.matCostId);
        sb.append("}");
        return sb.toString();
    }

    /**
     * A 31-multiplier fold from 1, with 0 for null; with keycol "" and the other fields 0L, every
     * step adds 0, giving 31^6 as an int.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + (this.materialId == null ? 0 : this.materialId.hashCode());
        result = 31 * result + (this.matVersionId == null ? 0 : this.matVersionId.hashCode());
        result = 31 * result + (this.auxptyId == null ? 0 : this.auxptyId.hashCode());
        result = 31 * result + (this.keycol == null ? 0 : this.keycol.hashCode());
        result = 31 * result + (this.keycolId == null ? 0 : this.keycolId.hashCode());
        result = 31 * result + (this.matCostId == null ? 0 : this.matCostId.hashCode());
        return result;
    }

    /**
     * Null equals only null; otherwise the first value's equals decides.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }
}
